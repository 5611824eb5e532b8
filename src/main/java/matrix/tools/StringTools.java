package matrix.tools;

import java.util.Vector;

/**
 * String utilities.
 */
public class StringTools
{

/**
 * Split a String into the pieces between the separators; empty pieces are kept.
 * @param text the String to split, e.g. "a;b;;c"
 * @param separator the separator, e.g. ';'
 * @return the pieces, e.g. {"a", "b", "", "c"}
 */
public static String[] split(String text, char separator)
{
	Vector pieces = new Vector();
	int start = 0;
	int end;
	while ((end = text.indexOf(separator, start)) != -1) {
		pieces.addElement(text.substring(start, end));
		start = end + 1;
	}
	pieces.addElement(text.substring(start));
	String[] result = new String[pieces.size()];
	pieces.copyInto(result);
	return result;
}
}

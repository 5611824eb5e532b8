package matrix.tools;

/**
 * Number utilities.
 */
public class MathTools
{

/**
 * Parse an int, or give a default.
 * @param text the number as text
 * @param defaultValue value to return if the text is null or not a number
 * @return the number
 */
public static int parseInt(String text, int defaultValue)
{
	if (text == null) return defaultValue;
	try {
		return Integer.parseInt(text.trim());
	} catch (NumberFormatException e) {
		return defaultValue;
	}
}
}

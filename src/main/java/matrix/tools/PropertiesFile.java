package matrix.tools;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A property file that is read, changed and saved back in its own layout:
 * comments, blank lines, order and separators stay, and one fresh
 * "Last Modified" tag heads the saved file.
 *
 *@see matrix.tools.PropertyFileLines
 */
public class PropertiesFile extends FunkyProperties
{
	/** The Debug level that PropertyFileLines logs at */
	public static int mLoggingLevel = 3;

	private static final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

	private String fileName;
	private PropertyFileLines lines = new PropertyFileLines();

/**
 *	Load a property file.
 *	@param fileName the name of the file
 */
public PropertiesFile(String fileName) throws IOException {
	this.fileName = fileName;
	BufferedReader in = new BufferedReader(new FileReader(fileName));
	try {
		String line;
		while ((line = in.readLine()) != null) {
			putPair(lines.appendLine(line));
		}
		putPair(lines.endOfFile());
	} finally {
		in.close();
	}
}

private void putPair(String[] pair) {
	if (pair != null) put(pair[0], pair[1]);
}

/**
 *	Set a property, changing its line in the file or adding a new one.
 */
public synchronized Object setProperty(String name, String value) {
	Object old = super.setProperty(name, value);
	if (old != null) {
		lines.modifyProperty(name, value);
	} else {
		lines.addProperty(name, value);
	}
	return old;
}

/**
 *	Remove a property and its lines.
 */
public synchronized Object remove(Object name) {
	Object old = super.remove(name);
	if (old != null) lines.removeProperty((String)name);
	return old;
}

/**
 *	Write the file back in its own layout, headed by a fresh "Last Modified" tag.
 */
public synchronized void save() throws IOException {
	OutputStream out = new FileOutputStream(fileName);
	try {
		lines.write(out, true);
	} finally {
		out.close();
	}
}

/**
 *	The one DateFormat that writes the "Last Modified" tag and parses it back.
 */
public static DateFormat getDateFormatter() {
	return dateFormatter;
}

  /*
   * Converts encoded &#92;uxxxx to unicode chars, \t \n \r \f to their
   * characters, and drops the slash before any other character
   */
public static String loadConvert(String theString) {

    int len = theString.length();
    StringBuffer outBuffer = new StringBuffer(len);

    for(int x=0; x<len;) {
	char aChar = theString.charAt(x++);
	if (aChar == '\\' && x < len) {
	    aChar = theString.charAt(x++);
	    switch(aChar) {
		case 't':aChar = '\t';
		    break;
		case 'n':aChar = '\n';
		    break;
		case 'r':aChar = '\r';
		    break;
		case 'f':aChar = '\f';
		    break;
		case 'u':aChar = (char)Integer.parseInt(theString.substring(x, x+4), 16);
		    x += 4;
		    break;
	    }
	}
	outBuffer.append(aChar);
    }
    return outBuffer.toString();
}
}

package matrix.tools;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class extends the java.util.Properties class to provide a few extra
 * functional hooks, such as converting property values to primitive types (boolean,
 * integer, etc).
 *
 *
 *@see matrix.tools.PropertiesFile
 *
 */
public class FunkyProperties extends Properties
{
	private static final char[] hexDigit = { 
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'  };

	protected static final String specialSaveChars = "=:\\";

/**
 *	Get string value of a property key or a default if property not found.
 *	@param name property key
 *	@param defaultValue value to return if not found
 *	@return value retrieved from file
 */
public String getProperty(String name, String defaultValue) {
	String s = getProperty(name);
	if (s != null && s.length() != 0) return s;
	return defaultValue;
}
/**
 *	Get an int value of a property key or a default if property not found.
 *	@param name property key
 *	@param defaultValue value to return if not found
 *	@return value retrieved from file
 */
public int getIntProperty(String name, int defaultValue) {
	return MathTools.parseInt(getProperty(name), defaultValue);
}
/**
 *	Interpret a property value as a boolean
 *	@param name the name of the property
 *	@return a boolean indicating this property to be either true or false
 */
public boolean getBooleanProperty(String name) {
	String s = getProperty(name);
	
	if ((s != null) && (s.trim().equalsIgnoreCase("true"))) return true;
	return false;
}

/**
 * Write the property values, sorted, to an OutputStream.
 */
public synchronized void store(OutputStream out, boolean showdate)
	throws IOException {
	BufferedWriter awriter
		= new BufferedWriter	(new OutputStreamWriter(out, "8859_1"));
	if (showdate) {
		awriter.write("#"+new Date().toString());
		awriter.newLine();
	}
	String[] entries = new String[this.size()];
	int x=0;
	for (Enumeration e = keys() ; e.hasMoreElements() ;) {
		String key = (String)e.nextElement();
		String val = (String)get(key);
		entries[x++]=saveConvert(key)+"="+saveConvert(val);
	}
	Arrays.sort(entries);
	for(int y=0;y<x;y++) {
		awriter.write(entries[y]);
		awriter.newLine();
	}
    awriter.flush();
}

  /*
   * Converts unicodes to encoded &#92;uxxxx
	* and writes out any of the characters in specialSaveChars
   * with a preceding slash
   */
public static String saveConvert(String theString) {

    int len = theString.length();
    StringBuffer outBuffer = new StringBuffer(len*2);

    for(int x=0; x<len;) {
	char aChar = theString.charAt(x++);
	switch(aChar) {
	    case '\t':outBuffer.append('\\');
		outBuffer.append('t');
		break;
	    case '\n':outBuffer.append('\\');
		outBuffer.append('n');
		break;
	    case '\r':outBuffer.append('\\');
		outBuffer.append('r');
		break;
	    case '\f':outBuffer.append('\\');
		outBuffer.append('f');
		break;
	    default:
		if (aChar < 0x0014 || aChar > 0x007f) {
		    outBuffer.append('\\');
		    outBuffer.append('u');
		    outBuffer.append(toHex((aChar >> 12) & 0xF));
		    outBuffer.append(toHex((aChar >>  8) & 0xF));  
		    outBuffer.append(toHex((aChar >>  4) & 0xF));  
		    outBuffer.append(toHex((aChar >>  0) & 0xF));  
		} else {
		    if (specialSaveChars.indexOf(aChar) != -1)
			outBuffer.append('\\');
		    outBuffer.append(aChar);
		}
        }
    }
    return outBuffer.toString();
}

private static char toHex(int nibble) {
	return hexDigit[(nibble & 0xF)];
}
}

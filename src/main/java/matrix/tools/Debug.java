package matrix.tools;

import java.io.CharArrayWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import matrix.log.FileLog;
import matrix.log.Log;

/**
 * Useful logging and debugging utilities.  Allows for direct routing of logging functionality to a FileLog.  <P>
 *
 *	@see matrix.log.FileLog for further information
 *
 */
public class Debug
{

	// New line sequence used in the Logging class
private static final byte[] crlf= "\r\n".getBytes();

	// Log devices
private static PrintStream out = System.out;
private static PrintStream err = System.err;

	// Debug control settings
private static boolean enabled = true;
private static boolean classLogging = true;
private static int level = 3;

  /**
   * Route logging to the given file.
   */
public static void setFile(String f)
{
	try {
		Log.setLogDevice(new FileLog(f), Log.TRACE);
	} catch(Exception e) {
		e.printStackTrace();
	}
}
  /**
   * Log an exception.
   *@param e Exception to be written to the log.
   */
public static void log(Exception e)
{
	if (enabled) {
		log(getObjectString(e));
	}
}
  /**
   * Log a message with accompanying exception object data.
   */
public static void log(String message, Exception e)
{
	if (enabled) {
		log(message +
			 "\r\n" +
			 "------------------------------------------\r\n" +
			 getObjectString(e));
	}
}
  /**
   * Log a String value.
   */
public static void log(String value)
{
	log((Object)value);
}
  /**
   * Log a String value with associated logging level.
   */
public static void log(int lev, String value)
{
	log(lev, (Object)value);
}
  /**
   * Log an object with associated logging level.
   */
public static void log(int lev, Object value)
{
	if (lev <= level) {
		log(value);
	}
}
	
  /**
   * Low-level logging method.  All logging goes through here.
   */
public static void log(Object object)
{
	if ((!enabled) || (object == null)) {
		return;
	}

		// log message
	Log.event(object);
	
}

  /**
   * Log an object, prefixed with the class name of the caller (or the caller itself if it is a String) when class logging is on.
   */
public static void log(Object clazz, Object object)
{
	if (!enabled) { return; }
	String value = getObjectString(object);
	if (classLogging) {
		log((clazz instanceof String ? clazz : clazz.getClass().getName()) + " " + value );
	} else {
		log(value); // no class name
	}
}

  /**
   * Log an exeption with accompanying class and exception.
   */
public static void log(Object clazz, Object object, Exception e)
{
	StringBuffer sb = new StringBuffer(64);
	sb.append(object.toString());
	sb.append(" Exception: ");
	sb.append(e.getClass());
	sb.append(' ');
	sb.append(getObjectString(e));
	log(clazz, sb.toString());
}

 /**
   * Add an OutputStream event listener for sending logs to e.g. a FileLog.
   */
public static void addOutputStream(OutputStream os)
{
		Log.addOutputStream(os);
}

 /**
   * Remove an OutputStream event listener.
   */
public static void removeOutputStream(OutputStream os)
{
		Log.removeOutputStream(os);
}

  /**
   * Set the debug status (on or off).
   */
public static void setEnabled(boolean enable)
{
	enabled = enable;
}
  /**
   * Set per call class name logging.
   */
public static void setClassLogging(boolean enable)
{
	classLogging = enable;
}
  /**
   * Set the debug level.
   */
public static void setLevel(int debugLevel)
{
	level = debugLevel;
}
  /**
   * Return PrintStream
   */
public static PrintStream getPrintStream()
{
	return out;
}
  /**
   * Set system out.
   */
public static void setSystemOut(PrintStream pr)
{
	out = pr;
	System.setOut(pr);
}
  /**
   * Set system err.
   */
public static void setSystemErr(PrintStream pr)
{
	err = pr;
	System.setErr(pr);
}


private static String getObjectString(Object o)
{
	if (o == null) return null;
	
	if (o instanceof Exception) {
		Exception e = (Exception)o;
		switch (level) {
		case 1:
			return e.getMessage();
		case 2:
			return e.toString();
		case 3:
		{
			CharArrayWriter buf = new CharArrayWriter();
			PrintWriter writer = new PrintWriter(buf);
			e.printStackTrace(writer);
			return buf.toString();
		}
		}
	}
	return o.toString();
}
}

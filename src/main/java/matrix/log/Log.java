package matrix.log;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import matrix.tools.PropertiesFile;

/**
 * Generic and Flexible logging service
 *
 * {@link #event}s in the log have a specified type
 * (for example {@link #TRACE}, {@link #WARNING} etc) and a time stamp.
 * For further details see
 * {@link #event(int,Object,Object)}.
 *
 * @see matrix.log.LogDispatcher
 */

public class Log {
    /**
     * Low level logging
     */
    public static int TRACE = 0;

    /**
     * Detailed logging
     */
    public static int DETAIL = 1;

    /**
     * Warning only logging
     */
    public static int WARNING = 2;

    /**
     * Error logging
     */
    public static int ERROR = 3;

    /**
     * Critical Errors
     */
    public static int CRITICAL = 4;

    /**
     * Recoverable Errors
     */
    public static int RECOVER = 5;

    /**
     * The total number of log types defined
     */
    public static int TOTALTYPES = 6;

    /**
     * String names of the above int types, indexed by type.
     */
    protected static String[] typeNames =
            {"TRACE", "DETAIL", "WARNING", "ERROR", "CRITICAL", "RECOVER"};

    private static final String FILTERING_ENABLED = "Log event Class Filtering is ENABLED";
    private static final String FILTERING_DISABLED = "Log event Class Filtering is DISABLED";
    private static final String FILTER_SET_CONTAINS = "The filter set contains: ";
    private static final String LOG_PAUSED = "Logging paused";
    private static final String LOG_RESUMED = "Logging resumed after pause";
    private static final String TO_STRING = "matrix.log.Log";
    protected static final String TYPE_ = "Type ";
    protected static final String UNKNOWN = " unknown";
    private static final String ON = "on";
    private static LogDispatcher logDispatcher = new LogDispatcher();
    private static boolean verbose = false;
    /**
     * Keys are class names and values are only presence markers. LogDispatcher.filterPass reads
     * this table only while class filtering is enabled.
     */
    protected static Hashtable classFilters = new Hashtable();



    /**
     * Enable class name filtering of event()
     */
    static public void setClassFiltering(boolean enable)
    {
        logDispatcher.setClassFiltering(enable);
    }

    /**
     * Add sourceClass name - e.g. matrix.log.DataBaseTransaction
     */
    static public void addFilter(String className)
    {
        classFilters.put(className,ON);
    }

    /**
     * Remove sourceClass name - e.g. matrix.log.DataBaseTransaction
     */
    static public void removeFilter(String className)
    {
        classFilters.remove(className);
    }

    /**
     *  Set the primary low level logging, e.g. set to Log.WARNING to log
     *  WARNING, ERROR, CRITICAL and RECOVER log types only
     *  @param type the String e.g TRACE. For translation to a recognized
     *  type int, see the getTypeId() method
     *  @return if type recognized (X != -1) then setLowestType and return true
     */
    static public boolean setPrimaryLowType(String type)
    {
        // The match ignores case, so "warning" and "WARNING" both select WARNING.
        int t = getTypeId(type);

        if (t != -1)
        {
            logDispatcher.setPrimaryLowType(t);
            return true;
        }

        return false;
    }



    /**
     * List the filter names to the specified stream
     */
    static public void showFilters(OutputStream outStream) throws IOException
    {
        Enumeration en = classFilters.keys();
        PrintWriter out = new PrintWriter(outStream);

        if (logDispatcher.classFiltering())
            out.println(FILTERING_ENABLED);
        else
            out.println(FILTERING_DISABLED);

        out.println(FILTER_SET_CONTAINS);

        while (en.hasMoreElements())
            out.println(new StringBuffer("\t").append(en.nextElement()).toString());
        out.flush();
    }

    public static void pauseWriting()
    {
        // The notice is queued before the flag is set. It is written only if the dispatcher drains
        // it before pausing; otherwise it waits in the queue until resume.
        event(WARNING,
                TO_STRING,
                LOG_PAUSED);
        LogDispatcher.paused = true;
    }

    public static void resumeWriting()
    {
        // The notice is queued before the flag is cleared, so it comes out with the backlog held
        // during the pause.
        event(WARNING,
                TO_STRING,
                LOG_RESUMED);
        LogDispatcher.paused = false;
    }

    /**
     * Clear all log files written by a FileLog
     */
    public static void clearLogs()
    {
        logDispatcher.clearLogs();
    }

    public static void setStreamType(String type)
    {
        logDispatcher.setStreamType(type);
    }


    public static void setVerbose(boolean verboseOn)
    {
        verbose = verboseOn;
    }

    /**
     * Get a printable String representing the type
     */
    public static String getTypeName(int type)
    {
        // Valid types run from 0 to TOTALTYPES - 1 and index typeNames directly.
        if (type < 0 || type >= TOTALTYPES)
            throw new IllegalArgumentException(new StringBuffer(TYPE_)
                    .append(type)
                    .append(UNKNOWN).toString());

        return typeNames[type];
    }

    public static int getTypeId(String type)
    {
        for (int x = 0; x < typeNames.length; x++)
        {
            // A null name never matches and falls through to -1.
            if (typeNames[x].equalsIgnoreCase(type))
                return x;
        }

        return -1;
    }

    /**
     * @see #event(int,Object,Object)
     */
    public static void event(int type,
                             Object source,
                             Object[] message)
    {

        StringBuffer  sb = new StringBuffer(128);
        // Elements are joined by single spaces, with Throwables passed through formatThrowable.
        // For example, {"Unable:", new IOException("disk")} gives "Unable: java.io.IOException
        // disk" when not verbose. A null element throws NullPointerException.
        for (int x = 0; x < message.length; x++)
        {
            if (x != 0)
                sb.append(' ');
            sb.append(
                    message[x] instanceof Throwable ?
                            formatThrowable((Throwable) message[x]) :
                            message[x].toString());
        }
        // Formatting happens on the caller's thread, so the queued message is already a String.
        event(type,source,sb.toString());
    }

    public static void event(int type,
                             Object source,
                             Object[] message,
                             MessageFormat messageFormat)
    {
        event(type,source,messageFormat.format(message));
    }
    /**
     * @see #event(int,Object,Object)
     */
    public static void event(Object message)
    {
        // The message is also the source, so the source is its class name, or the text itself when
        // the message is a String.
        event(message,message);
    }

    /**
     * Short form of {@link #event(int,Object,Object)}.
     * Event is of type {@link #TRACE}.
     * @param source to get the sourceClass, {@link #getClass}() gets called
     * @param message to get the message, {@link #toString}() gets called
     */
    public static void event(Object source,Object message)
    {
        event(TRACE,source,message);
    }

    /**
     * The log entry is passed to a queue to be dispatched in the
     * background. If the message is of type Throwable, it is formatted
     * with its class name and message, or its stack trace when verbose.
     * @param type the type e.g {@link #TRACE}
     * @param source the source with get class
     * @param message the message to log
     */
    synchronized public static void event(int type,
                                          Object source,
                                          Object message)
    {
        // The type is not checked here, so an out-of-range type fails only later, on the
        // dispatcher thread. The date is taken now, so it records when the event was logged, not
        // when it was written.
        QueueLogEvent qle = new QueueLogEvent();
        qle.type = type;
        qle.sourceClass = source;
        qle.message = message;
        qle.date = new Date();
        logDispatcher.event(qle);
    }


    protected static String formatThrowable(Throwable t)
    {
        // The non-verbose form is "class message", and the message part reads "null" when the
        // Throwable has none.
        if (!verbose)
        {
            String name = t.getClass().getName();
            String mess = t.getMessage();
            StringBuffer sb = new StringBuffer(64);
            sb.append(name);
            sb.append(' ');
            sb.append(mess);
            return sb.toString();
        }
        else
        {
            return getStackTrace(t);
        }
    }

    protected static String getStackTrace(Throwable t)
    {
        // Captures the full stack trace in memory instead of printing it to System.err.
        CharArrayWriter buf = new CharArrayWriter();
        PrintWriter writer = new PrintWriter(buf);
        t.printStackTrace(writer);
        return buf.toString();
    }

    /**
     * Start the Log service by using a Properties file. This properties
     * file should list the LogDevices to use
     */
    public static void startFromProperties(PropertiesFile properties)
    {
        logDispatcher = new LogDispatcher(properties);
    }

    /**
     * Set the lowest level type of log message to send to
     * the specified log device.
     */
    public static void setLogDevice(LogDevice newLogDevice,int lowType)
    {
        logDispatcher.setLogDevice(newLogDevice,lowType);
    }

    /**
     * Add an output stream that any events get a copy of
     * @param os the OutputStream to add to the stream logging
     * @see matrix.log.LogDispatcher#addOutputStream
     */
    public static void addOutputStream(OutputStream os)
    {
        logDispatcher.addOutputStream(os);
    }

    /**
     * @see matrix.log.LogDispatcher#removeOutputStream
     */
    public static void removeOutputStream(OutputStream os)
    {
        logDispatcher.removeOutputStream(os);
    }
}

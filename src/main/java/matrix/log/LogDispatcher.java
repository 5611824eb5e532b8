/*
 * Buffers log events in a FIFO queue and drains them on a low-priority daemon thread that wakes
 * every five seconds, or sooner when an event arrives while it sleeps. Each drained event is
 * resolved to a class name, checked against the class filter and turned into text. It then goes to
 * the primary device if its type is at least lowestType, and to streamLog if it is at least
 * streamType. It also goes to every aux device registered for that exact type. The primary device,
 * both thresholds, paused and classFiltering are static and so shared by every instance, while the
 * queue, thread and aux devices are per instance.
 */
package matrix.log;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import matrix.tools.PropertiesFile;
import matrix.tools.StringTools;

/**
 * Log Dispatching class.
 * The LogDispatcher manages a queue of logged events and logs
 * them to the appropriate logging devices.
 *
 * @see LogDevice
 */

public class LogDispatcher
{
    /**
     * The caller threads add to this queue and the dispatch thread removes from it, both through
     * the synchronized add and remove.
     */
    private Vector queue = new Vector(32);
    private Thread dispatch;
    /**
     * Primary output goes to System.out until setLogDevice or a "primary" entry in the properties
     * replaces it.
     */
    private static LogDevice logDevice = new TextLog(System.out);
    private static int lowestType = Log.TRACE;
    private static boolean verbose = false;
    /**
     * This flag is true while the dispatch thread is inside its sleep, so event() knows an
     * interrupt will wake it early.
     */
    private static boolean sleeping = false;
    /**
     * While paused is true the dispatch thread leaves events in the queue; they are written once
     * it is false again.
     */
    protected static boolean paused = false;
    public static StreamLog streamLog = new StreamLog();
    /**
     * Defaults to DETAIL, so TRACE events are not copied to the streams.
     */
    private static int streamType = Log.DETAIL;
    /**
     * Counts how many times the dispatch loop has been restarted after an uncaught throwable.
     */
    private int queueErrors = 0;
    private static final String TO_STRING = "matrix.log.LogDispatcher";
    /**
     * Indexed by type number; a slot stays null until the first setAuxLogDevice for that type.
     */
    private Vector[] auxDevices = new Vector[Log.TOTALTYPES];
    private static boolean classFiltering = false;

    public LogDispatcher()
    {
        // Started in the constructor. Because it is a daemon thread, events still queued when the
        // JVM exits may never be written.
        dispatch = new Thread(new Dispatcher());
        dispatch.setPriority(Thread.MIN_PRIORITY);
        dispatch.setDaemon(true);
        dispatch.start();
    }

    protected void setPrimaryLowType(int type)
    {
        lowestType = type;
    }
    public LogDispatcher(PropertiesFile properties)
    {
        // The dispatch thread is already running before the properties are applied.
        this();
        startFromProperties(properties);
    }

    /**
     * Add event to log queue
     * The dispatcher should later execute this with
     * {@link LogDevice#event}().
     * @param qle the queued event holding type, source, message and date
     */
    public void event(QueueLogEvent qle)
    {
        // The interrupt cuts the five-second sleep short; otherwise the event waits for the next
        // wake-up.
        add(qle);
        if (sleeping)
            dispatch.interrupt();
    }

    public synchronized void add(QueueLogEvent qle)
    {
        queue.addElement(qle);
    }

    public synchronized QueueLogEvent remove()
    {
        // A null result ends the drain loop in Dispatcher.
        if (queue.isEmpty())
            return null;
        else
        {
            if (queue.size() > 0)
            {
                // Taking index 0 writes events in the order they were added.
                QueueLogEvent qle = (QueueLogEvent)queue.elementAt(0);
                queue.removeElementAt(0);
                return qle;
            }
            else
            {
                return null;
            }
        }
    }

    public String toString()
    {
        return  TO_STRING;
    }

    /**
     * Dispatch the sent message...
     */
    public void writeEvent(int type,
                           Object source,
                           Object message,
                           java.util.Date date)
    {
        String clazz = null;

        // An out-of-range type throws here; the drain loop catches it and drops that event.
        if (type < 0 || type >= Log.TOTALTYPES)
            throw new IllegalArgumentException(new StringBuffer(Log.TYPE_)
                    .append(type)
                    .append(Log.UNKNOWN).toString());

        // A String source is used as is, a Class gives its name, and any other object gives its
        // runtime class name. For example, a FileLog instance yields "matrix.log.FileLog".
        if (source instanceof String) {
            clazz = source.toString();
        }
        else {
            clazz = (source instanceof Class ? ((Class) source).getName() : source.getClass().getName());
        }


        // Filtered events are dropped before any formatting work is done.
        if (!filterPass(clazz))
            return;


        String mess = message instanceof Throwable ?
         Log.formatThrowable((Throwable) message) :
         message.toString();

        // Output to the primary log device
        try {
            // Each output has its own try, so a failing device does not stop the others. With
            // lowestType WARNING (2), a DETAIL (1) event skips the primary device but an ERROR (3)
            // event reaches it.
            if( type >= lowestType )
                logDevice.event(type,clazz,mess,date);
        }
        catch (Throwable t) { t.printStackTrace();}
        // Output to the stream log, if it has any outputstreams
        try {
            if (type >= streamType )
                streamLog.event(type,
                                clazz,
                                mess,
                                date);
        }
        catch (Throwable t) { t.printStackTrace();}

        // Output to any auxillary logging devices
        try {
            // Returning here is harmless because aux output is the last step.
            if (auxDevices[type] == null)
                return;

            for(Enumeration en = auxDevices[type].elements();en.hasMoreElements();)
            {
                LogDevice ld = (LogDevice)en.nextElement();
                ld.event(type,
                         clazz,
                         mess,
                         date);
            }
        }
        catch (Throwable t) {t.printStackTrace();}
    }

    public void startFromProperties(PropertiesFile properties)
    {
        // Filter names are applied and filtering turned on only when the flag is set and the names
        // string is non-empty.
        if (properties.getBooleanProperty("log.classfilter.enabled"))
        {
            // Allow the filter names to be set in the properties file as well
            String fil = properties.getProperty("log.classfilter.names");

            if (fil != null && fil.length() > 0)
            {
                // For example, "a.B,c.D" adds the two filter names a.B and c.D.
                String[] filterNames = StringTools.split(fil,',');

                for (int i = 0; i < filterNames.length; i++)
                    Log.addFilter(filterNames[i]);
                classFiltering = true;
                System.out.println("Class filtering set for " + fil);
            }
        }

        Log.setVerbose(properties.getBooleanProperty("log.verbose"));

        // A missing or unknown log.primarylowtype falls back to TRACE.
        lowestType = Log.getTypeId(properties.getProperty("log.primarylowtype"));

        // getTypeId matches names case-insensitively and returns -1 on no match, so an unknown
        // name falls back to TRACE.
        if (lowestType == -1)
            lowestType = Log.TRACE;



        streamLog.setMessageFormat(properties.getProperty("log.stream.messageformat"));

        // Now process the properties and setup the dynamic aux devices
        Enumeration enumeration = properties.keys();

        while (enumeration.hasMoreElements())
        {
            String key = (String) enumeration.nextElement();

            // A device is declared by log.classname.<name> together with log.<name>.args and
            // log.<name>.types. For example, log.classname.f=matrix.log.FileLog,
            // log.f.args=app.log and log.f.types=ERROR;CRITICAL build FileLog("app.log") as an aux
            // device for ERROR and CRITICAL.
            if (key.startsWith("log.classname."))
            {
                String name = key.substring("log.classname.".length());

                try {
                    String className = properties.getProperty(key);

                    if (className == null)
                    {
                        throw new IllegalArgumentException(
                                "Class name not specified: log." +
                                name +
                                 ".classname");
                    }

                    String ar = properties.getProperty("log." + name + ".args");

                    if (ar == null)
                        throw new IllegalArgumentException("Args not specified: log." + name + ".args");

                    String[] args = StringTools.split(ar, ';');

                    String t = properties.getProperty(new StringBuffer("log.").append(name).append(".types").toString());

                    if (t == null)
                        throw new IllegalArgumentException("Types not specified: log." + name + ".types");

                    String[] types = StringTools.split(t, ';');

                    Class[] ca = new Class[args.length];

                    // The constructor lookup needs exactly one String parameter per ';'-separated
                    // argument.
                    for (int x = 0; x < ca.length; x++)
                        ca[x] = "".getClass(); // Assume String views only for construction args..

                    Constructor c = null;
                    Class clazz = null;

                    try
                    {
                        clazz = Class.forName(className);
                        c = clazz.getConstructor(ca);
                    }
                    catch (Exception e)
                    {
                        // Any lookup failure is rethrown with this message; clazz is still null
                        // here if the class itself was not found.
                        throw new IllegalArgumentException(
                                new StringBuffer("No constructor taking ").append(ca.length).append(" String arguments for ").append(clazz).toString());
                    }

                    // A class that is not a LogDevice fails this cast, and the catch below handles
                    // it.
                    LogDevice ld = (LogDevice) c.newInstance(args);

                    ld.setMessageFormat(properties.getProperty("log." + name + ".messageformat"));

                    for (int y = 0; y < types.length; y++) {
                        // "primary" is matched case-insensitively, but other type names must match
                        // exactly, so "error" matches no type and is ignored.
                        if (!(types[y].equalsIgnoreCase("primary")))  // Special case
                        {
                            for (int x = 0; x < Log.typeNames.length; x++) {
                                if (Log.typeNames[x].equals(types[y]))  // Exact case match
                                {
                                    System.out.println("Adding " + ld + " as aux log device " + Log.typeNames[x]);
                                    setAuxLogDevice(ld, x);
                                }
                            }
                        }
                        else {
                            System.out.println("Adding " + ld + " for " + Log.getTypeName(lowestType) + " and above as primary log device");
                            // This uses lowestType as already read from log.primarylowtype above,
                            // so the threshold is set before any device is built.
                            setLogDevice(ld,lowestType);
                        }
                    }
                }
                catch (Throwable t)
                {
                    // A failure for one device is printed, and the loop moves on to the next key.
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * @return true if class name is in the Hashtable of class names
     */
    protected boolean filterPass(String source)
    {
        // With filtering on, only exact full class names added through Log.addFilter pass.
        if (!classFiltering)
            return true;

        if (Log.classFilters.get(source) == null)
            return false;

        return true;
    }


    /**
     * Set the auxillary log device for the specified type
     */
    public void setAuxLogDevice(LogDevice newLogDevice,int type)
    {
        if (type < 0 || type >= Log.TOTALTYPES)
            throw new IllegalArgumentException(new StringBuffer(Log.TYPE_)
                    .append(type)
                    .append(Log.UNKNOWN).toString());

        // The slot is created on first use; adding the same device twice makes it receive each
        // event twice.
        if (auxDevices[type] == null)
            auxDevices[type] = new Vector();

        auxDevices[type].add(newLogDevice);
    }

    /**
     * Set the lowest level type of log message to send to
     * the specified log device.
     */
    public void setLogDevice(LogDevice newLogDevice,int lowType)
    {
        // Both values are static, so the change applies to every dispatcher.
        logDevice = newLogDevice;
        lowestType = lowType;
    }

    /**
     * Output event text to any output stream
     */
    public void addOutputStream(OutputStream os)
    {
        streamLog.addOutputStream(os);
    }

    /**
     * Remove an output that has been
     * previously added using {@link #addOutputStream}. Equality
     * is determined by the Object.equals() method.
     */
    public void removeOutputStream(OutputStream os)
    {
        streamLog.removeOutputStream(os);
    }

    public void setStreamType(String type)
    {
        // An unknown name gives -1, and since every type is at least -1, all events then go to the
        // streams.
        streamType = Log.getTypeId(type);
    }

    public void setClassFiltering(boolean enable)
    {
        classFiltering = enable;
    }

    public boolean classFiltering()
    {
        return classFiltering;
    }

    /**
     * Clear all logs that are of type FileLog
     */
    public void clearLogs()
    {
        Enumeration en = null;
        LogDevice ld   = null;

        // Pausing keeps the dispatch thread from writing while files are truncated; events queued
        // meanwhile are written afterward.
        paused = true;

        // Only FileLog devices are cleared; each writes its own "cleared" line afterward.
        if (logDevice instanceof FileLog)
            ((FileLog)logDevice).clearFile();


        for (int type = 0; type < Log.TOTALTYPES; type++) {
            try {
                if (auxDevices[type] != null) {
                    en = auxDevices[type].elements();
                    while (en.hasMoreElements()) {
                        ld = (LogDevice) en.nextElement();

                        if (ld instanceof FileLog) {
                            ((FileLog) ld).clearFile();
                        }
                    }
                }
            }
            catch (Throwable t) { t.printStackTrace();}
        }
        // This sets paused to false even if it had been paused earlier through Log.pauseWriting.
        paused =false;
    }

    /**
     * Uses the enclosing instance's queue, writeEvent and queueErrors.
     */
    class Dispatcher implements Runnable
    {
        public void run()
        {
            QueueLogEvent qle = null;

            try {
                while (true) {
                    try {
                        // sleeping is set before the sleep so that event() can interrupt it; the
                        // interrupt lands in the empty catch below.
                        sleeping = true;
                        Thread.sleep(5000);
                    }
                    catch (Throwable e) {
                    }

                    sleeping = false;

                    // The whole queue is drained on each wake-up, and a throwable from one event
                    // is swallowed so the rest are still written.
                    if (!paused) {
                        while ((qle = remove()) != null) {
                            try {
                                writeEvent(qle.type,
                                        qle.sourceClass,
                                        qle.message,
                                        qle.date);
                            }
                            catch (Throwable e) {

                            }
                        }
                    }
                }
            }
            catch(Throwable t)
            {
                // Report the failure and restart the dispatch loop, up to three times
                writeEvent(Log.CRITICAL,
                        TO_STRING,
                        new Object[]{"Failure in Log Dispatching Queue: ", t},
                        new java.util.Date());
                // The loop is re-entered through a recursive run() at most three times; after that
                // the thread ends and queued events are no longer written.
                if (queueErrors < 3) {
                    queueErrors++;
                    run();
                }
                return;
            }
        }
    }
}

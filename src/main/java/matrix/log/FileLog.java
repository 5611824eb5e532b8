/*
 * Appends each log event as one line to a file opened in append mode. When a pattern is set, the
 * line is built with MessageFormat from the type name, source class, message and date. clearFile
 * reopens the same path in truncate mode and writes a DETAIL line saying so.
 */
package matrix.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Date;

/**
 * LogDevice that writes to a file
 */

public class FileLog implements LogDevice
{
    private static final String CLASS_NAME = "matrix.log.FileLog to ";
    private static final String CLEAR_ERROR = "Unable to clear FileLog: ";
    private static final String CLEAR_MESSAGE = "FileLog Cleared Successfully";
    private FileOutputStream fos;
    private File file;
    private PrintWriter out;
    /**
     * The absolute path is kept so that clearFile can reopen exactly the same file.
     */
    private String abs;
    private String messageFormatPattern;

    public FileLog(String file) throws IOException,FileNotFoundException {

        this(new File(file));
    }
    public FileLog(File file) throws IOException,FileNotFoundException
    {
        this.file = file;
        abs = file.getAbsolutePath();
        // The true flag appends, so existing content survives a new FileLog on the same file.
        fos = new FileOutputStream(abs,true);
        out = new PrintWriter(fos);
    }

    public void event(int type,String sourceClass, String message, Date date)
    {
        try {
            // Pattern placeholders are {0} type name, {1} source class, {2} message and {3} date.
            // A type outside 0..5 makes getTypeName throw, and the catch below prints that instead
            // of writing the line.
            if (messageFormatPattern != null) {
                Object[] mesg = new Object[] {Log.getTypeName(type),
                    sourceClass,message,date};
                message = MessageFormat.format(messageFormatPattern,mesg);
            }
            out.println(message);
            // Flushing after each line keeps the file current even though the PrintWriter buffers.
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String toString()
    {
        return new StringBuffer(CLASS_NAME).append(file).toString();
    }

    /**
     * Set the output format for messages sent to log files
     * @param messageFormatPattern the MessageFormat pattern String
     */
    public void setMessageFormat(String messageFormatPattern)
    {
        this.messageFormatPattern = messageFormatPattern;
    }

    /**
     * Clear out the log file
     */
    public void clearFile()
    {
        try
        {
            fos.close();
            fos = null;
            out = null;
            // The false flag truncates, so reopening leaves the file empty.
            fos = new FileOutputStream(abs,false);
            out = new PrintWriter(fos);
            // The first line of the cleared file is this DETAIL message, written directly rather
            // than through the Log queue.
            event(Log.DETAIL,toString(),CLEAR_MESSAGE,new Date());
        }
        catch (IOException ioE)
        {
            // A failure is reported through the Log queue as an ERROR event, not thrown to the
            // caller.
            Log.event(Log.ERROR,
                      this,
                      new Object[] {CLEAR_ERROR,ioE});
        }
    }
}

package matrix.log;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Date;

/**
 * LogDevice that writes out incoming log event to the
 * specified PrintStream, in a flushed manner
 */

public class TextLog implements LogDevice
{
    private PrintStream out;

    private String messageFormatPattern;

    public TextLog(PrintStream out)
    {
        this.out = out;
    }

    public void event(int type,String sourceClass, String message, Date date)
    {
        // Pattern arguments are {0} type name, {1} source class, {2} message and {3} date. Without
        // a pattern only the message is printed.
        if (messageFormatPattern != null) {
            Object[] mesg = new Object[] {Log.getTypeName(type), sourceClass,
                message,date};
            message = MessageFormat.format(messageFormatPattern, mesg);
        }

        out.println(message);
        // Flushes after every line so output appears at once even when the PrintStream buffers.
        out.flush();
    }

    /**
     * Set the output format for messages sent to the PrintStream
     * @param messageFormatPattern the MessageFormat pattern String
     */
    public void setMessageFormat(String messageFormatPattern)
    {
        this.messageFormatPattern = messageFormatPattern;
    }
}

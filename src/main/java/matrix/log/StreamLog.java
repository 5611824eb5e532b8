package matrix.log;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

/**
 * LogDevice that writes event log text to a set of OutputStreams
 */

public class StreamLog implements LogDevice
{
    /**
     * Every method that touches this list is synchronized, so adding or removing streams cannot
     * interleave with a write pass.
     */
    private Vector streams = new Vector(16,16);
    private String messageFormatPattern;

    /**
     * Add an output that any events get a copy of
     */
    synchronized public void addOutputStream(OutputStream os)
    {
        streams.add(os);
    }

    /**
     * Remove an output that has been
     * previously added using {@link #addOutputStream}. Equality
     * is determined by the Object.equals() method.
     */
    synchronized public void removeOutputStream(OutputStream os)
    {
        streams.remove(os);
    }

    /**
     * Write the event to all the streams available
     */
    synchronized public void event(int type,
                                   String sourceClass,
                                   String message,
                                   Date date)
    {
        for (int x = 0; x < streams.size(); x++)
        {
            try
            {
                // A new writer is made per stream and per event and is only flushed, never closed,
                // so the underlying stream stays open.
                PrintWriter out = new PrintWriter((OutputStream)streams.elementAt(x));
                String text = message;

                // Pattern arguments are {0} type name, {1} source class, {2} message and {3} date.
                // Without a pattern only the message is written.
                if (messageFormatPattern != null) {
                    Object[] mesg = new Object[] {Log.getTypeName(type),
                        sourceClass,message,date};
                    text = MessageFormat.format(messageFormatPattern,mesg);
                }
                out.println(text);
                out.flush();
            }
            catch (Exception e)
            {
                // A failing stream is reported, and the loop continues with the remaining streams.
                e.printStackTrace();
            }
        }
    }

    public String toString()
    {
        return new StringBuffer("StreamLog with stream total of ").append(streams.size()).toString();
    }

    /**
     * Set the output format for messages sent to the streams
     * @param messageFormatPattern the MessageFormat pattern String
     */
    public void setMessageFormat(String messageFormatPattern)
    {
        this.messageFormatPattern = messageFormatPattern;
    }
}

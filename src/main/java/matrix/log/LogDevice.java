package matrix.log;

import java.util.Date;

/**
 * A device that receives events from the {@link matrix.log.Log}.
 */

public interface LogDevice {

    /**
     * This method defines what is done with an event dispatched
     * to this device.
     * @param type the Log type e.g {@link matrix.log.Log#TRACE}
     * @param sourceClass the String name of the class where the event
     * occurred
     * @param message some form of error message or code
     * @param date when the event occurred
     */
    public void event(int type,String sourceClass, String message, Date date);


    /**
     * Set the output format for messages sent to log files
     * @param messageFormatPattern the MessageFormat pattern String
     */
    public void setMessageFormat(String messageFormatPattern);
}

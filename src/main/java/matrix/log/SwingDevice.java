package matrix.log;

import java.util.Date;

import javax.swing.JOptionPane;

/**
 * LogDevice that shows each incoming log event in a
 * Swing message dialog
 */

public class SwingDevice implements LogDevice
{
    public void event(int type,String sourceClass, String message, Date date)
    {
        StringBuffer mesg = new StringBuffer();
        // An out-of-range type throws IllegalArgumentException before any dialog is shown.
        mesg.append(Log.getTypeName(type));
        mesg.append("event");
        mesg.append(" in ");
        mesg.append(sourceClass);
        mesg.append("\nat");
        mesg.append(date);
        mesg.append("\n");
        mesg.append(message);

        // The dialog blocks until it is dismissed. On the dispatcher thread this holds back every
        // later event.
        JOptionPane.showMessageDialog(null,mesg.toString());
    }

    /**
     * Message formats are not used by this device
     * @param messageFormat the MessageFormat pattern String
     */
    public void setMessageFormat(String messageFormat)
    {
        //do nothing
    }
}

package matrix.log;

import java.util.Date;

/**
 * This class is for the Log to send events to in the
 * Event Queue, so that the Log can dispatch in the background
 *
 * @see       java.util.Date
 */
class QueueLogEvent   {

    /**
     * Plain holder filled by Log.event. sourceClass may be a String, a Class or any object, and
     * writeEvent resolves it.
     */
    public int type;
    public Object sourceClass;
    public java.lang.Object message;

    public java.util.Date date;
}

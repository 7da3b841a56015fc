package calrevik.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * This Exception is thrown to a Client when an Exception occurs during the
 * Services execution. The Exception that caused it can be retrieved from
 * this Exception object.
 */
public class ServiceException
 extends Exception
{
    protected Exception wrapped;

    /**
     * Constructs a ServiceException, bound to the specified wrapped Exception.
     *
     * @param e the <code>Exception</code> that raised this error.
     */
    public ServiceException(Exception e) {
        // Only the class of e goes into the message, not its text. No cause is set, so getCause()
        // returns null; use getWrappedException.
        super("Service raised error due to the Exception [" + e.getClass() + "]. ");
        wrapped = e;
    }

    /**
     * Returns the <code>Exception</code> that caused this exception.
     *
     * @return the wrapped Exception.
     */
    public Exception getWrappedException() {
        return wrapped;
    }

    /**
     * Renders the stack trace of e into a String through an in-memory stream.
     */
    public static String stackTraceToString(Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        StringBuffer messages = new StringBuffer();

        e.printStackTrace(ps);
        messages.append(baos.toString());

        //close streams
        baos.reset();
        // Closing in-memory streams has no real failure; any IOException is discarded.
        try {
            baos.close();
            ps.close();
        }
        catch (IOException ioEx) { /*discard*/ }

        return messages.toString();
    }


}

package calrevik.jspapi;

/**
 * Thrown by the beans of the JSP front end when they cannot do what a page asks.
 */
public class JSPApiException extends Exception {
    public JSPApiException(String message, Throwable e) {
        super(message);
        initCause(e);
    }
}

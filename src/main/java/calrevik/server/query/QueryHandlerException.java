package calrevik.server.query;

/**
 * This exception is thrown when there is an exception in executing a query with a query handler.
 *
 */
public class QueryHandlerException extends java.lang.Exception {

  /**
   * Constructor with message.
   */
  public QueryHandlerException(String message) {
    super(message);
  }

  /**
   * Constructor with message and accompanying exception cause.
   */
  public QueryHandlerException(String message, Throwable e) {
	    // Keeps e as the cause, so its stack trace is reported with this exception.
	    super(message, e);
  }

}

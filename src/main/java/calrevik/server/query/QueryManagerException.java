package calrevik.server.query;

/**
 * This exception is thrown by the implementation of QueryManager.
 *
 */
public class QueryManagerException extends java.lang.Exception {


  /**
   * Constructor with message.
   */
  public QueryManagerException(String message) {
    super(message);
  }

  /**
   * Constructor with message and accompanying exception cause.
   */
  public QueryManagerException(String message, Throwable e) {
    // The cause e is kept and appears in this exception's stack trace.
    super(message, e);
  }
}

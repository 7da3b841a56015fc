package calrevik.server.query;

/**
 * Exception thrown in case of problem during query processing.
 *
 *
 */
public class QueryException extends java.lang.Exception {

}

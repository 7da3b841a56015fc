package calrevik.adapter.definition;

/**
 * Thrown by a wrapper when a search or a retrieval fails. The id tells the broker how to report it.
 */
public class AdapterException extends Exception {
  /** unknown error */
  public static final int UNKNOWN = 0;
  /** the wrapper failed */
  public static final int ADAPTER = 1;
  /** login to the backend failed */
  public static final int LOGIN = 2;
  /** the query is not constrained enough for the backend */
  public static final int NOTCONSTRAINED = 3;
  /** the backend cannot be reached (transient, the query may be retried) */
  public static final int UNREACHABLE = 4;
  /** the backend answer could not be parsed */
  public static final int PARSE = 5;
  /** the wrapper is not configured properly */
  public static final int CONFIG = 6;
  /** the wrapper met an internal error */
  public static final int INTERNAL = 7;
  /** the backend account expired */
  public static final int EXPIRY = 9;
  /** the backend is overloaded */
  public static final int OVERLOADED = 10;
  /** the backend found too many results */
  public static final int TOOMANYRESULTS = 11;

  private static final String[] LABELS = {"UNKNOWN", "ADAPTER", "LOGIN", "NOTCONSTRAINED", "UNREACHABLE", "PARSE",
                                          "CONFIG", "INTERNAL", "UNKNOWN", "EXPIRY", "OVERLOADED", "TOOMANYRESULTS"};

  private int id;

  public AdapterException(int id, String msg) {
    super(msg);
    this.id = id;
  }

  public AdapterException(int id, String msg, Throwable cause) {
    super(msg, cause);
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /** returns the label of the given id, "UNKNOWN" for ids of no adapter exception. */
  public static String getIdLabel(int id) {
    if (id < 0 || id >= LABELS.length)
      return LABELS[UNKNOWN];
    return LABELS[id];
  }
}

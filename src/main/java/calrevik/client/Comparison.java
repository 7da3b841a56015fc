package calrevik.client;

/**
 * Compares two objects for ordering.
 */
public interface Comparison {
  /**
   * Returns negative, zero or positive as markLeft sorts before, with or after markRight.
   */
  int compare(Object markLeft, Object markRight);
}

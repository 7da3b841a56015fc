package calrevik.util;

/**
 * Reads boolean settings tolerantly.
 */
public class BooleanUtil {

  /**
   * @return true for the words of PropsUtil.TRUE_EQUIVALENT, false for null,
   * the false words and anything else
   */
  public static boolean parseBoolean(String value) {
    if (value == null) return false;
    try {
      return PropsUtil.isTrue(value);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
}

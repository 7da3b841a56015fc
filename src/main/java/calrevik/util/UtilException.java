/*
 * Checked exception that carries only a caller-supplied message.
 */
package calrevik.util;

public class UtilException extends Exception {
  public UtilException(String msg) {
    super(msg);
  }
}

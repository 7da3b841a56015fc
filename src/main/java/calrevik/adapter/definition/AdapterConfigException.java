package calrevik.adapter.definition;

/**
 * Thrown when a backend, a bundle or a filter cannot be configured or loaded.
 */
public class AdapterConfigException extends Exception {

  public AdapterConfigException(String msg) {
    super(msg);
  }

  public AdapterConfigException(String msg, Throwable cause) {
    super(msg, cause);
  }
}

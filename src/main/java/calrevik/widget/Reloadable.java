package calrevik.widget;

/**
 * A window whose contents the application may refresh or reload.
 */
public interface Reloadable {
  /** Brings the contents up to date (or stops the work that changes them). */
  public void refresh();

  /** Reads the contents again from their source. */
  public void reload();
}

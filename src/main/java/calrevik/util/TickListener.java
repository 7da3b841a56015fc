package calrevik.util;

/**
 * onTick runs on the timer's thread while it holds the timer's lock.
 */
public interface TickListener {
  /**
   * Do work periodically.  Arg timer allows the client to determine which
   * timer has made this callback, if more than a single one is used by the
   * same client.
   */
  public void onTick(Object timer);
}

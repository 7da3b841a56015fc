package calrevik.util;

/**
 * Notified by a RangeTimer when its daily time window opens and closes.
 */
public interface RangeListener {

  void onStart(Object source);

  void onStop(Object source);
}

package calrevik.util;

import java.util.Calendar;

/**
 * Daily time window: calls onStart() on its listener when the window opens
 * (or at once when it is open at creation) and onStop() when it closes.
 * The window may span midnight (e.g. 22:00 - 06:00).
 * <p>In test mode (millis > 0) a whole day lasts millis milliseconds,
 * starting at the current time of day.</p>
 */
public class RangeTimer extends Thread {

  private static final long DAY = 24L * 60 * 60 * 1000;

  private RangeListener listener;
  private long start;
  private long stop;
  private int millis;
  private long created;
  private long createdTimeOfDay;
  private boolean disposed = false;

  public RangeTimer(RangeListener l, int millis, int startHour, int startMinute,
                    int stopHour, int stopMinute) {
    super("RangeTimer");
    setDaemon(true);
    this.listener = l;
    this.millis = millis;
    this.start = (startHour * 60L + startMinute) * 60000L;
    this.stop = (stopHour * 60L + stopMinute) * 60000L;
    this.created = System.currentTimeMillis();
    this.createdTimeOfDay = realTimeOfDay(created);
    start();
  }

  /** Stops the timer; the listener is not called any more. */
  public synchronized void dispose() {
    disposed = true;
    listener = null;
    notifyAll();
  }

  public void run() {
    boolean open = false;
    while (true) {
      long now = System.currentTimeMillis();
      long timeOfDay = millis > 0
          ? (createdTimeOfDay + (now - created) * DAY / millis) % DAY
          : realTimeOfDay(now);
      boolean inside = start <= stop
          ? (timeOfDay >= start && timeOfDay < stop)
          : (timeOfDay >= start || timeOfDay < stop);
      RangeListener l;
      synchronized (this) {
        if (disposed) return;
        l = listener;
      }
      if (inside != open) {
        open = inside;
        if (open) l.onStart(this); else l.onStop(this);
      }
      long next = Math.min(untilNext(start, timeOfDay), untilNext(stop, timeOfDay));
      long wait = millis > 0 ? next * millis / DAY + 1 : next + 1;
      synchronized (this) {
        if (disposed) return;
        try {
          wait(wait);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  private static long untilNext(long boundary, long timeOfDay) {
    long d = (boundary - timeOfDay + DAY) % DAY;
    return d == 0 ? DAY : d;
  }

  private static long realTimeOfDay(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60
        + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
  }
}

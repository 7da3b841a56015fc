package calrevik.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple timer class suitable in common backend-like situations where
 * timer requirements are simple.
 * <p>Warning: the TickListener callback occurs in the context of this timer's
 * thread, so the client should dispatch work to another thread if the work is
 * not trivial.</p>
 */
public class PeriodicTimer extends Thread {

  protected List listeners;
  protected long delay;
  protected long period;
  protected long startTime;
  protected long tickCount;
  protected boolean cancelled = false;


  /**
   * Initialize a timer that is to notify the specified listener at periodic
   * intervals and to run with the specified priority.
   * Timer starts upon return from the constructor.
   * @param delay time in millis to wait before first callback
   * @param period time in millis to wait between callbacks
   * @param l the single listener to be notified periodically
   * @param priority to give to the timer thread
   */
  public PeriodicTimer(long delay, long period, TickListener l, int priority) {
    super("Timer (" + period + ")");
    this.startTime = System.currentTimeMillis();
    this.delay = delay;
    this.period = period;
    this.listeners = new ArrayList(10);
    if (l != null) this.listeners.add(l);
    try {
      setPriority(priority);
    } catch (Exception e) {
      Assert.check(false,
          "Unable to set timer's thread priority. Caught:" + e);
    }
    // Must stay last: run() reads startTime, delay, period and listeners as soon as the thread
    // starts.
    start();
  }

  /**
   * Initialize a timer to notify the specified listener at periodic
   * time intervals and to run with the specified priority.<br>
   * Timer starts upon return from the constructor.
   * @param period time in millis to wait before the first and between callbacks
   * @param l the single listener to be notified periodically
   * @param priority to give the timer thread
   */
  public PeriodicTimer(long period, TickListener l, int priority) {
    this(period, period, l, priority);
  }

  /**
   * Convenience method.
   * Initialize a timer to notify the specified listener at periodic
   * time intervals and to run with normal priority.<br>
   * Timer starts upon return from the constructor.
   * @param delay time in millis to wait before first callback
   * @param period time in millis to wait between callbacks
   * @param l the single listener to be notified periodically
   */
  public PeriodicTimer(long delay, long period, TickListener l) {
    // Priority 5 is Thread.NORM_PRIORITY.
    this(delay, period, l, 5);
  }

  /**
   * Convenience method: sets equal delay and period
   * Initialize a timer to notify the specified listener at periodic
   * time intervals and to run with normal priority.<br>
   * Timer starts upon return from the constructor.
   * @param period time in millis to wait before the first and between callbacks
   * @param l the single listener to be notified periodically
   */
  public PeriodicTimer(long period, TickListener l) {
    this(period, period, l, 5);
  }

  /**
   * Add a listener to be notified on the specified intervals as was specified
   * in the constructor.
   * <p>Convenience method for the constructor that accepts a single listener
   * so users can easily support multiple listeners.</p>
   * <p>Can safely be called while Timer is running or not.</p>
   */
  public synchronized void addListener(TickListener l) {
    if (!this.listeners.contains(l))
      this.listeners.add(l);
  }

  /**
   * Remove the listener from the collection, if present.
   * Can safely be called while Timer is running or not.
   */
  public synchronized void removeListener(TickListener l) {
    this.listeners.remove(l);
  }

  /** Stop notifying the listener; resume() starts again. */
  public void pause(TickListener l) {
    removeListener(l);
  }

  /** Notify the listener again after pause(). */
  public void resume(TickListener l) {
    addListener(l);
  }

  public synchronized void run() {
    try {
      // First wait out the delay specified for the first callback
      long initialWait = this.startTime + delay - System.currentTimeMillis();
      // wait releases this timer's lock, so addListener, removeListener and cancel can run during
      // the delay and between ticks; cancel's notifyAll ends the wait early.
      if (initialWait > 0) wait(initialWait);
      // reset the tick count
      this.tickCount = 0;
      while (!cancelled) {
        // Iterates a copy so a listener may add or remove listeners from inside onTick; onTick
        // runs with this timer's lock held.
        for (Iterator iEl = new ArrayList(this.listeners).iterator(); iEl.hasNext();) {
          ((TickListener)iEl.next()).onTick(this);
        }
        // Force to a future time, 'just in case', then maybe
        // modulate that down
        long wait;
        do {
          this.tickCount++; // no rollover issues, its a long!
          // Ticks are anchored to startTime + delay + n*period, so lateness does not build up and
          // overrun ticks are skipped, not bunched. Example: delay 100, period 50; if a tick ends
          // at 260, n climbs to 4 and the wait is 40, to time 300.
          wait = this.startTime + this.delay + this.tickCount*this.period -
                 System.currentTimeMillis();

        } while (wait < 0);
        // wait(0) would block until notified, so skip it
        if (wait > 0) wait(wait);
      }
    } catch (InterruptedException e) {
      // expected, ignore
    }
    // Reached after cancel or interrupt; dropping the listeners lets them be collected.
    release();
  }

  public synchronized void cancel() {
    // Set under the same lock that run() holds when it rechecks the flag after each wait.
    this.cancelled = true;
    notifyAll(); // wake the timer thread
  }

  /** Release because no longer running. */
  protected void release() {
    this.listeners.clear();
    this.listeners = new ArrayList(0);
  }

}

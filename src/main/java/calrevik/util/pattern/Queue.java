package calrevik.util.pattern;

import java.util.Vector;

/**
 * Blocking FIFO queue between producer and consumer threads.
 * <p>get() waits while the queue is empty; after shutdown() it returns null
 * at once, and put() ignores new elements.</p>
 */
public class Queue {

  /** the queued elements, first out at index 0 */
  protected Vector elements_ = new Vector();

  /** set by shutdown() */
  protected boolean closing_ = false;

  /** number of threads waiting in get() */
  protected int blocked_ = 0;

  public Queue() {
  }

  /**
   * Takes the first element, waiting for one if the queue is empty.
   * @return the element, or null once the queue is shut down
   */
  public synchronized Object get() {
    while (elements_.isEmpty() && !closing_) {
      blocked_++;
      sendBlockedStatus();
      try {
        wait();
      } catch (InterruptedException e) {
        // keep waiting: only shutdown() ends the wait without an element
      } finally {
        blocked_--;
        sendBlockedStatus();
      }
    }
    if (closing_) return null;
    return elements_.remove(0);
  }

  /** Appends an element and wakes up the waiting threads. */
  public synchronized void put(Object x) {
    if (!closing_) {
      elements_.add(x);
      notifyAll();
    }
  }

  public synchronized int size() {
    return elements_.size();
  }

  /** Releases every thread waiting in get(); they get null. */
  public synchronized void shutdown() {
    closing_ = true;
    notifyAll();
  }

  /** Called when the number of waiting threads (blocked_) changes. */
  protected void sendBlockedStatus() {
  }
}

/*
 * Checks that Queue hands items out in put order, and that shutdown wakes a consumer blocked in
 * get, which then gets null.
 */
package calrevik.util.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QueueTest {

  private static class CountingQueue extends Queue {
    int lastBlocked = -1;

    /**
     * Records blocked_ each time the queue reports it: 1 while the consumer waits in get, 0 after
     * shutdown.
     */
    protected void sendBlockedStatus() {
      lastBlocked = blocked_;
    }
  }

  @Test
  public void firstInFirstOut() {
    Queue q = new Queue();
    q.put("a");
    q.put("b");
    assertEquals(2, q.size());
    assertEquals("a", q.get());
    assertEquals("b", q.get());
  }

  @Test
  public void shutdownReleasesWaitingGet() throws Exception {
    final CountingQueue q = new CountingQueue();
    final Object[] got = { "not yet" };
    Thread consumer = new Thread() {
      public void run() {
        got[0] = q.get();
      }
    };
    consumer.start();
    // Polls up to 200 times 5 ms, about one second, so the consumer is inside get before shutdown
    // is called.
    for (int i = 0; i < 200 && q.lastBlocked != 1; i++) Thread.sleep(5);
    assertEquals(1, q.lastBlocked);
    q.shutdown();
    consumer.join(1000);
    assertFalse(consumer.isAlive());
    assertNull(got[0]);
    assertEquals(0, q.lastBlocked);
    q.put("late");
    assertNull(q.get());
  }
}

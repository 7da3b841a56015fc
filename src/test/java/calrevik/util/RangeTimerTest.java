/*
 * Runs a RangeTimer on a shortened day and checks that it calls the listener's onStart and onStop
 * in turn as the time window opens and closes.
 */
package calrevik.util;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class RangeTimerTest {

  @Test
  public void opensAndClosesTheWindowEachDay() throws Exception {
    final Vector events = new Vector();
    RangeListener l = new RangeListener() {
      public void onStart(Object source) {
        events.add("start");
      }
      public void onStop(Object source) {
        events.add("stop");
      }
    };
    // a day lasts 400 ms; the window 22:00-06:00 spans midnight
    RangeTimer t = new RangeTimer(l, 400, 22, 0, 6, 0);
    // Polls every 5 ms and gives up after 200 rounds, at least a second or about two and a half
    // simulated days, unless three events have come by then.
    for (int i = 0; i < 200 && events.size() < 3; i++) Thread.sleep(5);
    t.dispose();
    // The timer is disposed before the assertions, so a failing check does not leave it running.
    assertTrue(events.toString(), events.size() >= 3);
    for (int i = 1; i < events.size(); i++) {
      // Two equal neighbours would mean the window opened, or closed, twice in a row.
      assertTrue(events.toString(), !events.get(i).equals(events.get(i - 1)));
    }
  }
}

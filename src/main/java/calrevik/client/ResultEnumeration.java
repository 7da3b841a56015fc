/*
 * Enumerates a query's results as they arrive. hasMoreElements blocks until the QueryControl
 * reports more results than have been handed out, the query leaves its running states, or the wait
 * times out. It waits through a Waiter while holding the control's monitor. On timeout it asks the
 * QuerySetManager to stop the search. nextElement does not wait; it fetches the result at the
 * current index and advances it, so callers should check hasMoreElements before each call.
 */
package calrevik.client;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import calrevik.data.DataException;
import calrevik.data.Result;

class ResultEnumeration implements Enumeration {

    private int index = 0;
    private QueryControl control;
    private Waiter waiter;
    private QuerySetManager setManager;
    private int timeout;


    public ResultEnumeration(QueryControl control,
                             Waiter waiter,
                             QuerySetManager setManager,
                             int timeout) {
      this.control = control;
      this.waiter = waiter;
      this.setManager = setManager;
      this.timeout = timeout;
    }

    public boolean hasMoreElements() {
      return waitForResult(timeout);
    }

    private boolean waitForResult(long timeout) {
      int count = control.getNbrResults();
      // Fast path without locking when results are already available; the count is read again
      // under the lock before waiting.
      if (index < count)
          return true;
      synchronized (control) {
        count = control.getNbrResults();
        while (isQueryRunning() && index >= count) {
          try {
            // A timeout stops the search and ends the enumeration; any exception from stopping is
            // swallowed so the caller still gets false.
            if (waiter.await(timeout) == Waiter.TIMED_OUT) {
              try {
                setManager.stopSearch2();
              } catch (Exception _ex) {}
              return false;
            }
          } catch (java.lang.InterruptedException ie) {
            return false;
          }
          // Re-reads the count after every wake-up, because a notification does not guarantee a
          // new result.
          count = control.getNbrResults();
        }
      }
      // After the query stops running, this reports any results that arrived before it stopped.
      return index < count;
    }

    public Object nextElement() throws NoSuchElementException {
      try {
        Result res = control.getQuery().getResultAt(index);
        index++;
        return res;
      } catch (DataException e) {
        // Both data and null-pointer failures become NoSuchElementException, the only exception
        // Enumeration callers expect; the index is not advanced.
        throw new NoSuchElementException("Caught: " + e);
      } catch (NullPointerException npe) {
        throw new NoSuchElementException("Caught: " + npe);
      }
    }

    // Status codes 2, 3 and 4 mean the query may still deliver results.
    private boolean isQueryRunning() {
      switch (control.getStatus()) {
        case 2:
          return true;
        case 3:
          return true;
        case 4:
          return true;
      }
      return false;
    }

}

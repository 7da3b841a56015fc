package calrevik.server.query;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The ScheduledUpdateQueue is a simple queue which stores ScheduledUpdate tracked in order to query
 * the update completion. In order to be done the scheduled update needs to release all the
 * scheduled queryUpdate. There is also a flag which says if there is some update that has been
 * completed with the last release. This means that it must be acknowledge to the client or not
 *
 */
class ScheduledUpdateQueue {

  /**
   * Element contained in the queue, which contain the ScheduledUpdate related informations (id
   * and queries involved).
   */
  private List items;

  /**
   * Index of the element currently managed in the queue.
   */
  private int current = 0;

  /**
   * Boolean which keeps track if the last released is related to a completed queryUpdate.
   */
  private boolean lastCompleted = false;

  /**
   * The id of the last completed scheduled update.
   */
  private long lastId = 0;

  /**
   * The number of scheduled updates completed in the queue.
   */
  private int completedCount = 0;

  /**
   * Empty Constructor.
   *
   */
  public ScheduledUpdateQueue() {
    items = new ArrayList(50);
  }

  /**
   * Add a scheduled update to the queue (at the bottom).
   */
  public void addUpdate(ScheduledUpdate update) {
    items.add(update);
  }

  /**
   * Return true if the queue has more scheduled update to be performed.
   *
   * @return boolean true if the queue has more sc update, false otherwise
   */
  public boolean hasMore() {
    boolean result = false;
    ScheduledUpdate sc = null;
    // Only the update at current is checked; current moves on in nextId once that update has
    // handed out all its queries.
    if (current < items.size()) {
      sc = (ScheduledUpdate) items.get(current);
      result = sc.hasNext();
    }
    return result;
  }

  /**
   * Return the id queried to update or throws an exception if there is no more to update.
   *
   * @return long.
   */
  public long nextId() {
    ScheduledUpdate sc = null;
    try {
      sc = (ScheduledUpdate) items.get(current);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new NoSuchElementException(e.getMessage());
    }
    long id = sc.nextQuery();

    // Closing here lets the update complete as soon as its last issued query is acknowledged.
    if (!sc.hasNext()) {
      // close down the update request and go forward to the next one.
      closeCurrent();
      current++;
    }
    return id;
  }

  /**
   * Close the current scheduled update.
   *
   */
  public void closeCurrent() {
    ScheduledUpdate sc = null;
    // look for the correct element in the queued
    if (current < items.size()) {
      sc = (ScheduledUpdate) items.get(current);
      sc.close();
    }
  }

  /**
   * Acknowledge the queue with the release of the current pending update queue.
   *
   * @param query the selected query id
   * @return boolean true if the element id is found in the structure and released
   */
  public boolean acknowledge(long query) {
    int size = items.size();
    // With current past the end, the search covers every item; on an empty queue last is -1 and
    // false is returned.
    int last = 0;
    if (current < size) {
      last = current;
    } else {
      last = (size - 1);
    }
    // Reset on every call, so isLastCompleted reports only the outcome of this acknowledge.
    lastCompleted = false;
    // search the element from the oldest scheduled update up to the current one
    for (int i = 0; i <= last; i++) {
      ScheduledUpdate scheduled = (ScheduledUpdate) items.get(i);
      // Completed updates are skipped, so each one is counted in completedCount only once, and a
      // uid is released from the oldest update still holding it.
      if (!scheduled.isComplete()) {
        if (scheduled.release(query)) {
          lastCompleted = scheduled.isComplete();
          if (lastCompleted) {
            lastId = scheduled.getId();
            completedCount++;
          }
          return true;
        }
      }
    }
    // not found anything
    return false;
  }

  /**
   * Return if the if there are any completed update after the last release issued.
   *
   * @return boolean true if last released is related to a completed update, false otherwise
   */
  public boolean isLastCompleted() {
    return lastCompleted;
  }

  /**
   * get the id of the last completed scheduled update.
   *
   * @return long the id of the last completed scheduled update
   */
  public long getLastId() {
    return lastId;
  }

  /**
   * Check if all the element in the queue are completed.
   *
   * @return boolean true if all the updates are completed, false otherwise.
   */
  public boolean isAllDone() {
    // An empty queue counts as all done.
    return (completedCount == items.size());
  }

  /**
   * Get the pending queryUpdate in the queue.
   *
   * @return ScheduledUpdate[] the array of the pending queryUpdate
   */
  public ScheduledUpdate[] getPending() {
    ScheduledUpdate scheduled = null;
    int size = items.size();
    // Sized by completedCount; pending updates are returned oldest first.
    ScheduledUpdate[] result = new ScheduledUpdate[size - completedCount];
    int i = 0;
    if (completedCount < size) {
      for (int j = 0; j < size; j++) {
        scheduled = (ScheduledUpdate) items.get(j);
        if (!scheduled.isComplete()) {
          result[i] = scheduled;
          i++;
          if (i == result.length) {
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Release the all resources of the scheduled update queue.
   */
  public void dispose() {
    // The queue cannot be used after dispose, since items becomes null.
    items.clear();
    items = null;
  }
}

package calrevik.server.query;

import java.util.NoSuchElementException;

/**
 * The ScheduledUpdate keep track of the updates to perform for received updates. An update is maybe
 * done asynchronously from the received update, so the queryUpdate is scheduled for update and the
 * register will keep tracks of the queries that are pending, the ones that are completed and must
 * no longer be considered even those with an error. The updater is a resource on the server that
 * will be acknowledged when all the queries updated are completed, so the server could free the
 * appended resources.
 *
 * In order to free the resources associated with the updated queries, each queries could be
 * released from the register, who will check if all the queries are completed.
 *
 */
class ScheduledUpdate {

  /**
   * The id of the scheduled update.
   */
  private long id;

  /**
   * the array of queryUpdate uids scheduled for update with this object.
   */
  private long[] queries;

  /**
   * The states of the updated, true if the queryUpdate is still pending, false if the update is not
   * issued or already completed.
   */
  private boolean[] issued;

  /**
   * The number of pending queries.
   */
  private int pending;

  /**
   * True once no more queries will be issued for this update.
   */
  private boolean closed = false;

  /**
   * Position of the next element in the issued array.
   */
  private int next;

  /**
   * Constructor for the ScheduledUpdate.
   *
   * @param id the id associated with the ScheduledUpdate
   * @param queries array containing the id of all the queries stored in appropriate positions
   */
  public ScheduledUpdate(long id, long[] queries) {
    this.id = id;
    this.queries = queries;
    // issued[i] is true only between nextQuery handing out queries[i] and the release of that uid;
    // pending counts the true entries.
    issued = new boolean[queries.length];

    for (int i = 0; i < issued.length; i++) {
      issued[i] = false;
    }

    this.pending = 0;
    this.next = 0;
  }

  /**
   * Get the id associated with this scheduled update.
   *
   * @return long the id requested
   */
  public long getId() {
    return id;
  }

  /**
   * Return true if there are more queries associated to update.
   *
   * @return boolean the result of the query
   */
  public boolean hasNext() {
    return next < queries.length;
  }
  /**
   * Get the next queryUpdate uid scheduled for update.
   *
   * @return long the nextQuery to update
   */
  public long nextQuery() {
    // Queries are handed out strictly in array order; past the end this throws.
    if (next == queries.length) {
      throw new NoSuchElementException("There is no more scheduled query to update");
    }

    long query = queries[next];
    issued[next] = true;
    pending++;
    next++;
    return query;
  }

  /**
   * Issue the closing of a scheduled update. If all the queries has been released this means that
   * also the update is closed.
   *
   */
  public void close() {
    this.closed = true;
  }

  /**
   * Release a queryUpdate from the queue. If the release is performed the related object issued is
   * set to false in order to acquire the fact that the update is completed.
   *
   * @return boolean true if the queryUpdate is released, false if the queryUpdate is not found in
   *         this scheduled update
   */
  public boolean release(long query) {
    boolean result = false;
    // Only slots already handed out are searched; with a duplicated uid the first still pending
    // slot is freed. An unissued or already released uid returns false.
    for (int i = 0; i < next; i++) {
      if ((queries[i] == query) && (issued[i] == true)) {
        issued[i] = false;
        pending--;
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Check if the scheduled update has been completed, that is closed with no pending queries.
   *
   * @return boolean true if the scheduled update is completed, false otherwise
   */
  public boolean isComplete() {
    // Both conditions are required: with queries {7, 8} issued and both released, pending is 0 but
    // the update stays incomplete until close is called.
    return ((pending == 0) && (closed));
  }

  /**
   * Get the queries pending in the scheduled update.
   *
   * @return long[] the array (eventually empty) of the pending queries.
   */
  public long[] getPending() {
    // The result is in array order and its length equals pending; the loop stops once it is
    // filled.
    long[] result = new long[pending];
    int i = 0;

    if (pending > 0) {
      for (int j = 0; j < queries.length; j++) {
        if (issued[j]) {
          result[i] = queries[j];
          i++;
          if (i == result.length) {
            break;
          }
        }
      }
    }
    return result;
  }
}

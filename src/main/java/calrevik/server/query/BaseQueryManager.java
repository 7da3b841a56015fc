/*
 * Keeps a table from each live query's context to the client callback that should receive its
 * results, and sends scheduler results back through that callback. addConnection and openEmbedded
 * schedule the work on the ActionScheduler, then pass the same request to the wrapped
 * QueryManager. The result callbacks look up the context and silently drop events for contexts no
 * longer in the table. setQueryHandler must run before any method that schedules or cancels,
 * because the handler starts out null.
 */
package calrevik.server.query;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import calrevik.adapter.serverapi.embedded.EmbeddedException;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.data.BackendSettings;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.CalrevikEvent;
import calrevik.server.TrimmerLog;
import calrevik.server.action.ActionScheduler;
import calrevik.server.communication.ClientCallback;
import calrevik.server.QueryContext;
import calrevik.storeapi.Account;

public abstract class BaseQueryManager
  implements QueryManager, ClientListener, QueryResultListener {

  protected ActionScheduler queryHandler = null;

  protected QueryManager queryReceiver = null;

  /**
   * Keys are QueryContext objects and values are their ClientCallback. An entry leaves on
   * completion, on removeQuery, or when its client disconnects.
   */
  protected Hashtable activeQueries = new Hashtable();

  /**
   * The receiver is required because addConnection and openEmbedded forward every request to it.
   */
  public BaseQueryManager(QueryManager receiver) throws QueryManagerException {
    if (receiver == null)
      throw new QueryManagerException("Error while constructing the BaseQueryManager, the passed QueryReceiver was null ");
    queryReceiver = receiver;
  }

  public void setQueryHandler(ActionScheduler queryHandler) throws
      QueryManagerException {
    if (queryHandler == null)
      throw new QueryManagerException("Error while constructing the BaseQueryManager, the passed QueryHandler was null ");

    this.queryHandler = queryHandler;
  }

  /**
   * <p>Method that unallocates the resources used by the QueryManager.</p>
   */
  public void dispose() {

    activeQueries.clear();

    queryHandler = null;

    queryReceiver = null;
  }

  public void connected(ClientCallback callback) {

  }

  /**
   * Cancels and forgets every active query whose client uid matches, so a client with three open
   * queries loses all three.
   */
  public void disconnected(long uid) {
    Enumeration e = activeQueries.keys();
    while (e.hasMoreElements()) {
      QueryContext qc = (QueryContext) e.nextElement();

      if (qc.getQuery().getClientUid() == uid) {
        queryHandler.cancelQuery(qc);
        activeQueries.remove(qc);
      }
    }
  }

  public void addConnection(ClientCallback
                            clientCallback, QueryContext
                            context) {

    if (clientCallback == null || context == null) {

      TrimmerLog.errorMsg(
          "BaseQueryManager.search: one of the arguments were null. Can not process this request!");

      return;
    }

    // The context is registered before scheduling, so any result the scheduler reports for it can
    // already find its callback.
    activeQueries.put(context, clientCallback);

    queryHandler.scheduleQuery(context, 5, false);

    queryReceiver.addConnection(clientCallback, context);
  }

  public void openEmbedded(EmbeddedObjectReference references,
                           BackendSettings resolver, EmbeddedObjectReceiver
                           consumer, Account account) throws EmbeddedException {
    queryHandler.scheduleEmbeddedRequest(references, resolver, consumer, 10, account);
    queryReceiver.openEmbedded(references, resolver, consumer, account);
  }

  /**
   * Stops at the first context whose uid matches. It returns false when no active query has that
   * uid, for example one that has already completed.
   */
  public boolean removeQuery(long queryUid) {
    boolean result = false;

    Enumeration e = activeQueries.keys();

    while (e.hasMoreElements()) {
      QueryContext queryContext = (QueryContext) e.nextElement();
      if (queryContext.getUid() == queryUid) {
        queryHandler.cancelQuery(queryContext);
        activeQueries.remove(queryContext);
        result = true;
        break;
      }
    }

    return result;
  }

  public void receiving(QueryContext qc, String name, Vector uids) {
    ClientCallback ccb = (ClientCallback) activeQueries.get(qc);
    if (ccb != null) {
      ccb.sendNotification(qc, name, uids);
    }
  }

  public void searchCompleted(QueryContext qc) {
    ClientCallback ccb = (ClientCallback) activeQueries.get(qc);
    if (ccb != null) {
      // The entry is removed before sendUpdate, so any later result for the same context finds no
      // callback and is ignored.
      activeQueries.remove(qc);
      ccb.sendUpdate(qc);
    }
  }

  public void status(QueryContext qc, String queryStatus,
    CalrevikEvent parameters) {
    ClientCallback ccb = (ClientCallback) activeQueries.get(qc);
    if (ccb != null) {
      ccb.sendEvent(qc, queryStatus, parameters);
    }
  }

}

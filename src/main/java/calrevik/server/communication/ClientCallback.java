/*
 * Declares how the server reaches one client session: pushing updates, notifications, events and
 * delivered queries, and reporting its session id and whether it is active.
 */
package calrevik.server.communication;

import java.util.Vector;

import calrevik.client.QueryControl;
import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public interface ClientCallback{
  public void sendUpdate(QueryContext queryContext);
  public void sendNotification(QueryContext queryContext, String eventName, Vector arguments);
  public void sendEvent(QueryContext queryContext, String label, CalrevikEvent event);
  public void deliverQueries(QueryControl[] queries) throws CommunicationException;
  public long getSessionId();
  public boolean isActive();
  public void close();
 
  /**
   * Same name as the thread group created in CommunicationManager.start.
   */
  public final static String GROUP_NAME = "Surrogates";
}

/*
 * Query state that passes each result callback straight to the context's delegate client callback:
 * receiving maps to sendNotification, searchCompleted to sendUpdate and status to sendEvent.
 */
package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public class ForwardState extends QueryState
{

public ForwardState(QueryStateContext ctx)
{
	super(ctx);
}

 
@Override
public void activate()
{
	// Wakes callbacks blocked in await so they re-dispatch to this state.
	signal();
}

 
@Override
public void receiving(QueryContext ctx, String ch, Vector data)
{
	owner.getDelegate().sendNotification(ctx, ch, data);
}

 
@Override
public void searchCompleted(QueryContext ctx)
{
	owner.getDelegate().sendUpdate(ctx);
}

 
@Override
public void status(QueryContext ctx, String d, CalrevikEvent ev)
{
	owner.getDelegate().sendEvent(ctx, d, ev);
}
}

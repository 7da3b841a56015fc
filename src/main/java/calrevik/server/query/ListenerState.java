/*
 * Query state that routes result callbacks to the context's current query control instead of a
 * client.
 */
package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public class ListenerState extends QueryState
{

public ListenerState(QueryStateContext ctx)
{
	super(ctx);
}

 
@Override
public void activate()
{
	signal();
}

 
@Override
public void receiving(QueryContext ctx, String ch, Vector data)
{
	owner.getControl().receiving(ch, data);
}

 
@Override
public void searchCompleted(QueryContext ctx)
{
	owner.getControl().searchCompleted();
}

 
@Override
public void status(QueryContext ctx, String d, CalrevikEvent ev)
{
	// Only the event is passed on; the query context and the string argument are dropped.
	owner.getControl().status(ev);
}
}

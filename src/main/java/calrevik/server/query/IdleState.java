/*
 * Query state that discards every result callback; activating it wakes callbacks waiting in await,
 * which then re-dispatch here and are dropped.
 */
package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public class IdleState extends QueryState
{

public IdleState(QueryStateContext ctx)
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
}

 
@Override
public void searchCompleted(QueryContext ctx)
{
}

 
@Override
public void status(QueryContext ctx, String d, CalrevikEvent ev)
{
}
}

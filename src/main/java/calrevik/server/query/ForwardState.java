package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public class ForwardState extends QueryState
{
	final QueryStateContext owner4;

public ForwardState(QueryStateContext ctx)
{
	super(ctx);
	owner4 = ctx;
}

 
@Override
public void activate()
{
	signal();
}

 
@Override
public void receiving2(QueryContext ctx, String ch, Vector data)
{
	owner4.getDelegate().sendNotification(ctx, ch, data);
}

 
@Override
public void searchCompleted2(QueryContext ctx)
{
	owner4.getDelegate().sendUpdate(ctx);
}

 
@Override
public void status2(QueryContext ctx, String d, CalrevikEvent ev)
{
	owner4.getDelegate().sendEvent(ctx, d, ev);
}
}

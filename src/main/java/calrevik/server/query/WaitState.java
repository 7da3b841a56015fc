package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public class WaitState extends QueryState
{
	final QueryStateContext owner5;

public WaitState(QueryStateContext ctx)
{
	super(ctx);
	owner5 = ctx;
}

 
@Override
public void activate()
{
}

 
@Override
public void receiving2(QueryContext ctx, String ch, Vector data)
{
	await();
	owner5.getState().receiving2(ctx, ch, data);
}

 
@Override
public void searchCompleted2(QueryContext ctx)
{
	await();
	owner5.getState().searchCompleted2(ctx);
}

 
@Override
public void status2(QueryContext ctx, String d, CalrevikEvent ev)
{
	await();
	owner5.getState().status2(ctx, d, ev);
}
}

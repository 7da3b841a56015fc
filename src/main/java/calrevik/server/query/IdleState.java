package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public class IdleState extends QueryState
{
	final QueryStateContext owner2;

public IdleState(QueryStateContext ctx)
{
	super(ctx);
	owner2 = ctx;
}

 
@Override
public void activate()
{

	signal();
}

 
@Override
public void receiving2(QueryContext ctx, String ch, Vector data)
{
}

 
@Override
public void searchCompleted2(QueryContext ctx)
{
}

 
@Override
public void status2(QueryContext ctx, String d, CalrevikEvent ev)
{
}
}

package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public class ListenerState extends QueryState
{
	final QueryStateContext owner3;

public ListenerState(QueryStateContext ctx)
{
	super(ctx);
	owner3 = ctx;
}

 
@Override
public void activate()
{
	signal();
}

 
@Override
public void receiving2(QueryContext ctx, String ch, Vector data)
{
	owner3.getControl().receiving(ch, data);
}

 
@Override
public void searchCompleted2(QueryContext ctx)
{
	owner3.getControl().searchCompleted();
}

 
@Override
public void status2(QueryContext ctx, String d, CalrevikEvent ev)
{
	owner3.getControl().status(ev);
}
}

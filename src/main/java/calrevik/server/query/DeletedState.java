package calrevik.server.query;

import java.util.Vector;

import calrevik.client.QueryControlImpl;
import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public class DeletedState extends QueryState
{
	final QueryStateContext owner6;

public DeletedState(QueryStateContext ctx)
{
	super(ctx);
	owner6 = ctx;
}

 
@Override
public void activate()
{
}

 
@Override
public void deactivate()
{
	if (QueryStateContext.getCurrentControl(owner6) != null)
	{
		QueryStateContext.getCurrentControl(owner6).deleted();

		QueryStateContext.setCurrentControl(owner6,
																				(QueryControlImpl )null);
	}
}

 
@Override
public void receiving2(QueryContext ctx, String ch, Vector data)
{
	await();
	owner6.getState().receiving2(ctx, ch, data);
}

 
@Override
public void searchCompleted2(QueryContext ctx)
{
	await();
	owner6.getState().searchCompleted2(ctx);
}

 
@Override
public void status2(QueryContext ctx, String d, CalrevikEvent ev)
{
	await();
	owner6.getState().status2(ctx, d, ev);
}
}

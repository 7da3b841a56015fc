/*
 * A query state that, when left, tells the current control it was deleted and clears it. While it
 * is current, each result callback blocks on the context's wait lock until a signal or a timeout,
 * then re-dispatches to whatever state is current at that point.
 */
package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;

public class DeletedState extends QueryState
{

public DeletedState(QueryStateContext ctx)
{
	super(ctx);
}

 
@Override
public void activate()
{
}

 
@Override
public void deactivate()
{
	// Uses the unlocked static accessors; changeState runs deactivate while already holding
	// stateLock.
	if (QueryStateContext.getCurrentControl(owner) != null)
	{
		QueryStateContext.getCurrentControl(owner).deleted();

		QueryStateContext.setCurrentControl(owner,
																				null);
	}
}

 
@Override
public void receiving(QueryContext ctx, String ch, Vector data)
{
	await();
	owner.getState().receiving(ctx, ch, data);
}

 
@Override
public void searchCompleted(QueryContext ctx)
{
	await();
	owner.getState().searchCompleted(ctx);
}

 
@Override
public void status(QueryContext ctx, String d, CalrevikEvent ev)
{
	await();
	owner.getState().status(ctx, d, ev);
}
}

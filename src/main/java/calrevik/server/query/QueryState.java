/*
 * Base for the per-session query states. Each state belongs to one QueryStateContext and
 * coordinates with it through the context's wait lock: waiting states block in await, and
 * activated states call signal to wake them.
 */
package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;
import calrevik.server.communication.ClientCallback;

public abstract class QueryState
{
	final QueryStateContext owner;

 
public QueryState(QueryStateContext ctx)
{
	owner = ctx;
}

  
// Waits for a state change; a wait reaching the timeout closes the client
protected void await()
{
	synchronized (QueryStateContext.getWaitLock(owner))
	{
		try
		{
			long start = System.currentTimeMillis();

			// The wait allows one second beyond WAIT_TIMEOUT, but a wake after WAIT_TIMEOUT has
			// elapsed still counts as a timeout. Example: a signal at 300.5 s still closes the
			// client.
			QueryStateContext.getWaitLock(owner).wait(
												QueryStateContext.WAIT_TIMEOUT + 1000);


			if ((System.currentTimeMillis() - start) >=
												QueryStateContext.WAIT_TIMEOUT)
				onTimeout();
		}
		catch (InterruptedException ex)
		{
			new Exception("MBRE for linux").printStackTrace();
		}
	}
}

  
/**
 * Wakes every thread blocked in await for this context, whichever state it waits in.
 */
protected void signal()
{
	synchronized (QueryStateContext.getWaitLock(owner))
	{
		QueryStateContext.getWaitLock(owner).notifyAll();
	}
}

  
/**
 * Closes the delegate client, if one is set, and reports the context's getSessionId() value to the
 * listener as disconnected.
 */
protected void onTimeout()
{


	synchronized (QueryStateContext.getWaitLock(owner))
	{
		ClientCallback callback = owner.getDelegate();

		if (callback != null)
		{
			callback.close();

			owner.listener.disconnected(owner.getSessionId());

		}
	}
}

 
public abstract void activate();

 
/**
 * Optional hook that changeState runs on the old state before installing the next one.
 */
public void deactivate()
{
}

 
public abstract void receiving(QueryContext ctx, String ch, Vector data);

 
public abstract void searchCompleted(QueryContext ctx);

 
public abstract void status(QueryContext ctx,
																						String d, CalrevikEvent ev);
}

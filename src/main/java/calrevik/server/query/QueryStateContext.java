/*
 * Per-session dispatcher that implements ClientCallback and forwards each result callback to
 * whichever of its five states is current. The state, delegate callback and current control are
 * swapped together under stateLock by setState or changeState, which then activate the new state.
 * A separate waitLock lets callbacks arriving in waiting states block until an activation signals
 * them.
 */
package calrevik.server.query;

import java.util.Vector;

import calrevik.client.QueryControl;
import calrevik.client.QueryControlImpl;
import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;
import calrevik.server.communication.ClientCallback;




public class QueryStateContext implements ClientCallback
{
	private ClientCallback delegate;
	private QueryControlImpl currentControl;
	private QueryState currentState;

	protected long timeout;
	protected ClientListener listener;

	public final QueryState forwardState;
	public final QueryState waitState;
	public final QueryState listenerState;
	public final QueryState deletedState;
	public final QueryState idleState;
	
	private final Object stateLock;
	private final Object waitLock;
	/**
	 * Five minutes in millis; QueryState.await treats a wait this long as a lost client.
	 */
	public static final int WAIT_TIMEOUT = 5 * 60000;

public QueryStateContext(ClientListener listener, long timeout)
{
	delegate = null;
	currentControl = null;
	currentState = null;

	forwardState = new ForwardState(this);
	waitState = new WaitState(this);
	listenerState = new ListenerState(this);
	deletedState = new DeletedState(this);
	idleState = new IdleState(this);

	stateLock = new Object();
	waitLock = new Object();

	this.listener = listener;
	this.timeout = timeout;
}




/**
 * Goes through changeState, so it has no effect before the first setState.
 */
public void resetToIdle()
{
	if (getState() != idleState)
		changeState(idleState, null, null);
}




 
public void release()
{
}


/**
 * The state is read under the lock but called outside it, so a callback can block in a waiting
 * state without holding stateLock.
 */
public void sendNotification(QueryContext ctx, String ch, Vector data)
{
	getState().receiving(ctx, ch, data);
}


public void sendUpdate(QueryContext ctx)
{
	getState().searchCompleted(ctx);
}


public void sendEvent(QueryContext ctx, String d, CalrevikEvent ev)
{
	getState().status(ctx, d, ev);
}


/**
 * Returns the timeout passed to the constructor.
 */
public long getSessionId() {
	return timeout;
}

public void deliverQueries(QueryControl[] queries) {
}

public void close() {
	
}

public boolean isActive() {
	return false;
}


QueryControlImpl getControl()
{
	synchronized (stateLock)
	{
		return currentControl;
	}
}

ClientCallback getDelegate()
{
	synchronized (stateLock)
	{
		return delegate;
	}
}

public QueryState getState()
{
	QueryState state;

	synchronized (stateLock)
	{
		state = currentState;
	}

	return state;
}

/**
 * Unlike changeState, this does not deactivate the previous state. activate runs with stateLock
 * held, so callbacks woken by signal read the new state only after this returns.
 */
public void setState(QueryState state, QueryControlImpl control,
																				 ClientCallback cb)
{
	synchronized (stateLock)
	{
		currentState = state;
		delegate = cb;
		currentControl = control;

		currentState.activate();
	}
}

/**
 * Does nothing until setState has installed a first state. Order matters: the old state is
 * deactivated before the fields change, so DeletedState still sees the old control.
 */
public void changeState(QueryState state, QueryControlImpl control,
																					ClientCallback cb)
{
	synchronized (stateLock)
	{
		if (currentState == null)
			return;

		currentState.deactivate();
		currentState = state;

		delegate = cb;
		currentControl = control;

		currentState.activate();
	}
}


static Object getWaitLock(QueryStateContext ctx)
{
	return ctx.waitLock;
}


/**
 * These accessors take no lock; DeletedState calls them from deactivate while changeState holds
 * stateLock.
 */
static QueryControlImpl getCurrentControl(QueryStateContext ctx)
{
	return ctx.currentControl;
}


static QueryControlImpl setCurrentControl(QueryStateContext ctx,
																					QueryControlImpl control)
{
	ctx.currentControl = control;
	return control;
}

}

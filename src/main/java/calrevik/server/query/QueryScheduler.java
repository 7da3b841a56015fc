/*
 * Runs scheduled query updates on one consumer thread. The timer callbacks onStart and onStop, the
 * per-query onQueryTriggered and onShutdown only put SchedulerEvents on a queue; run() takes them
 * one at a time and drives a three-state machine. At the window start it opens an account iterator
 * and an active-update queue, then launches up to maxSimultaneous queries while no other event
 * waits, and each acknowledged completion frees a slot. run() loops until a SHUTDOWN event, so it
 * occupies the thread that calls it.
 */
package calrevik.server.query;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import calrevik.client.QueryControl;
import calrevik.client.QueryControlImpl;
import calrevik.data.ScheduledQueryProperty;
import calrevik.server.TrimmerLog;
import calrevik.server.user.AccountException;
import calrevik.util.RangeListener;
import calrevik.util.RangeTimer;
import calrevik.util.ServerConfig;
import calrevik.util.pattern.Queue;


public class QueryScheduler implements RangeListener, Runnable
{
	public static final boolean DEBUG = false;

	/**
	 * System property read by the public constructor; a positive value, in seconds, turns on test
	 * mode and debug output.
	 */
	public static final String TEST_PROPERTY = "calrevik.scheduledQueryTest";

	public static final int RETRY_LIMIT = 4;

	private PersistenceQueryManager queryProvider;
	private RangeTimer timeWindow;
	private SchedulePlanner planner;
	private ReportMailer mailReporter;
	private int[] disabledDays;
	private boolean debug;

	/**
	 * Upper bound on queries launched in one burst; replaced by the maxSimultaneous system
	 * property when that parses to a non-negative number.
	 */
	private int maxSimultaneous = 20;
											 
	private Queue eventQueue;
	private ScheduledUpdateIterator startTracker;
	private ScheduledUpdateQueue activeQueries;
	/**
	 * Free launch slots in the current burst. It is set to maxSimultaneous at start, decremented
	 * per launch and incremented per acknowledged completion, and it becomes -1 once the iterator
	 * is exhausted or the trackers are gone.
	 */
	private int remaining;


/**
 * Reads the test-mode period from system properties; 0 means normal timing.
 */
public QueryScheduler(PersistenceQueryManager queryPersistence)
																	throws QueryHandlerException
{
	init(queryPersistence, readTestMode());
}


/**
 * Takes the timer period directly instead of reading the system property.
 */
protected QueryScheduler(PersistenceQueryManager queryPersistence, int millis)
																	throws QueryHandlerException
{
	init(queryPersistence, millis);
}


public boolean isDebug()
{
	return debug;
}


/**
 * Takes effect at the next startQueries, which copies it into remaining; unlike the property path,
 * a negative count is not rejected here.
 */
public void setMaxSimultaneous(int count)
{
	maxSimultaneous = count;
}

	
/**
 * Called at the window start; on a disabled weekday the event is dropped, so no burst starts that
 * day.
 */
public void onStart(Object source)
{
	if (debug)
		System.out.println("Scheduled queries:"
										 + " Time start received (" + new Date() + ")");
										
	// eventQueue is null after cleanup, so late callbacks are ignored.
	if ((eventQueue != null) && isDayEnabled())
		eventQueue.put(new SchedulerEvent(this, SchedulerEvent.START));
}

	
public void onStop(Object source)
{
	if (debug)
		System.out.println("Scheduled queries:"
										 + " Time end received (" + new Date() + ")");

	if ((eventQueue != null) && isDayEnabled())
		eventQueue.put(new SchedulerEvent(this, SchedulerEvent.END));
}

	
/**
 * Not filtered by weekday, so completions are processed on disabled days too.
 */
public void onQueryTriggered(long id)
{
	if (eventQueue != null)
	{
		SchedulerEvent event = new SchedulerEvent(this, SchedulerEvent.UPDATE);

		event.setQueryId(id);

		eventQueue.put(event);
	}
}

	
public void onShutdown()
{
	if (debug)
		System.out.println("Scheduled queries:"
										 + " Shutdown received (" + new Date() + ")");
										
	if (eventQueue != null)
		eventQueue.put(new SchedulerEvent(this, SchedulerEvent.SHUTDOWN));
}


/**
 * Returns false, rather than failing, when the control has no scheduling property.
 */
public static boolean shouldUpdateDate(QueryControl queryControl)
{
	ScheduledQueryProperty scheduler = queryControl.getScheduledQueryProp();

	if (scheduler == null)
		return false;

	return scheduler.shouldModifyUpdateDate();
}


/**
 * Returns null after cleanup has cleared the planner; otherwise the planner also stores the date
 * on the control's property.
 */
public Date getNextUpdateDate(QueryControl queryControl)
															throws QueryException
{
	return (planner != null)? planner.calculateNextDate(queryControl): null; 
}


public void run()
{
	// 0: idle, 1: starting queries, 2: waiting for pending queries before starting
	int state = 0;

	remaining = 0;

	do
	{
		try
		{
			// Blocks until an event arrives; events are handled strictly in arrival order.
			SchedulerEvent timerEvent = (SchedulerEvent )eventQueue.get();

			switch (timerEvent.getType())
			{
				case SchedulerEvent.START:

					// A burst starts directly when idle with nothing still running, or when a
					// previous start was deferred. Otherwise queries still pending are stopped
					// first, and if some are still running afterwards the start is deferred (state
					// 2) until an UPDATE shows that all are done.
					if (((state == 0) && canStart()) || (state == 2))
						state = startQueries();
					else
					{
						stopPendingQueries();
						state = (canStart())? startQueries(): 2;
					}
					break;

				case SchedulerEvent.END:

					// Ends an in-progress burst so no more queries are launched; queries already
					// launched keep running.
					if (state == 1)
					{
						state = 0;
						completeStarts();
					}
					break;

				case SchedulerEvent.UPDATE:

					// Frees this id's slot first, so canStart below already counts the completion.
					completeQuery(timerEvent.getQueryId());

					// Outside a burst, once every tracked query is done, a deferred start now
					// begins; when idle, the trackers are released instead.
					if ((state != 1) && canStart())
					{
						if (state == 2)
							state = startQueries();
						else
						{
							releaseTrackers();
						}
					}

					break;

				case SchedulerEvent.SHUTDOWN:

					// Returning ends the loop; cleanup also shuts down the event queue.
					cleanup();
					return;
			}

			// Launches one query per pass while slots remain, but stops as soon as another event
			// is queued so that it is handled promptly. Example: with 20 slots and no incoming
			// events, 20 queries launch, and each later UPDATE adds one slot and launches one
			// more.
			if (state == 1)
			{
				while ((remaining > 0) && (eventQueue.size() == 0))
					updateNextQuery();

				// -1 means the iterator ran out of accounts or the trackers are gone, so the burst
				// is over.
				if (remaining == -1)
					state = 0;
			}
		}
		catch (Throwable ex)
		{
			// Any failure aborts the burst: it is logged, the current group is closed, and the
			// loop resets to idle with no slots. Errors while reporting are swallowed so the loop
			// survives.
			try 
			{
				String msg = "Query update is aborted because of an unexpected exception: "
													+ ex.getMessage();

				if (debug)
				{
					System.out.println("Scheduled queries: " + msg);
					ex.printStackTrace();
				}

				TrimmerLog.errorMsg(msg);
				TrimmerLog.dumpException(ex);

				completeStarts();
			}
			catch (Throwable t) {}

			state = 0;
			remaining = 0;
		}
	}
	while (true);
}

 
private void init(PersistenceQueryManager queryPersistence, int millis)
																	throws QueryHandlerException
{
	// Debug output is enabled only in test mode.
	debug = millis > 0;

	eventQueue = new Queue();
	readMaxSimultaneous();
	disabledDays = ServerConfig.getDisabledDays();
	// May throw before the planner and range timer are created, failing construction.
	initMailServer();
	queryProvider = queryPersistence;

	// Configured window as start hour, start minute, stop hour and stop minute.
	int[] timeRange = ServerConfig.getScheduledQueryTimeRange();
	int startHour = timeRange[0];
	int startMinute = timeRange[1];
	int stopHour = timeRange[2];
	int stopMinute = timeRange[3];

	planner = new SchedulePlanner(startHour, startMinute, millis);
	timeWindow = new RangeTimer(this, millis, startHour, startMinute,
														 stopHour, stopMinute);

	if (debug)
	{
		System.out.println("Scheduled queries:"
						 + " Time range start(" + startHour + "h" + startMinute + "min)"
						 + " end(" + stopHour + "h" + stopMinute + "min)");
	}
}


/**
 * Opens a fresh iterator and active queue, refills every slot and returns 1, the burst-in-progress
 * state.
 */
private int startQueries()
{
	createTrackers();
	remaining = maxSimultaneous;

	return 1;
}

 
private void createTrackers()
{
	startTracker = new ScheduledUpdateIterator(
														queryProvider, debug);
	activeQueries = new ScheduledUpdateQueue();
}

 
private void completeStarts()
{
	if (activeQueries != null)
		activeQueries.closeCurrent();
}

  
/**
 * True when nothing is tracked yet or every tracked query has finished.
 */
private boolean canStart()
{
	return (activeQueries == null)? true: activeQueries.isAllDone();
}

 
/**
 * Closes and forgets both trackers; afterwards canStart is true.
 */
private void releaseTrackers()
{
	if (startTracker != null)
	{
		startTracker.close();
		startTracker = null;
	}

	if (activeQueries != null)
	{
		activeQueries.dispose();
		activeQueries = null;
	}
}

  
/**
 * Launches at most one query and uses one slot. When the active queue has no id left, the next
 * account's update is pulled from the iterator. An id whose account is unavailable, whose query is
 * invalid, or whose loading or hosting throws AccountException is completed at once, so its slot
 * comes back.
 */
private void updateNextQuery()
{
	QueryControl ctrl = null;
	boolean started = false;

	if ((activeQueries == null) || (startTracker == null))
	{
		if (debug)
			System.out.println("Scheduled queries:   Query starts aborted");

		remaining = -1;
		return;
	}

	if (!activeQueries.hasMore())
	{
		if (!startTracker.findNextAccount())
		{
			if (debug)
			{
				System.out.println("Scheduled queries:   Query starts completed");
			}

			remaining = -1;
			return;
		}

		ScheduledUpdate item = startTracker.next();

		activeQueries.addUpdate(item);
	}

	// The slot is taken before the launch; completeQuery returns it on failure.
	remaining--;
	
	long id = activeQueries.nextId();

	if (debug)
	{
		System.out.println("Scheduled queries:     Prepare to update query (Id="
											 + id + ")");
	}

	if (queryProvider.isAccountAvailable(id))
	{
		try
		{
			ctrl = queryProvider.loadQuery(id);

			if (debug)
			{
				System.out.println("\tSelected report = " +
					ctrl.getScheduledQueryProp().getMailReport());
				System.out.println("-----------------------------------------------\n");
			}

			if (ctrl.getQuery().isValid())
			{
				ScheduledQueryIcon icon =
					new ScheduledQueryIcon(this, mailReporter);

				// The icon and the control are linked in both directions before the query is
				// hosted.
				icon.setControlPeer(ctrl);
				ctrl.setIconPeer(icon, false);

				// Renames the scheduler thread after the query being launched; the name is not
				// restored.
				Thread.currentThread().setName("Scheduled queries:   Update query Id=" + id);

				if (debug)
				{
					System.out.println("Scheduled queries:     Launch query (Id="
										 + id + ":" + ctrl.getName() + ")"
										 + " update [sched="
										 + ctrl.getScheduledQueryProp().getUpdateDate() + "]");
				}

				queryProvider.hostNewQuery((QueryControlImpl )ctrl);
				started = true;
			}

		}
		catch(AccountException ex) {}
	}

	if (!started)
	{
		if (debug)
		{
			System.out.print("Scheduled queries:     Query (Id=" + id);

			if (ctrl != null)
				System.out.print(":" + ctrl.getName());

			System.out.println(") update aborted");
		}

		completeQuery(id);
	}
}

 
/**
 * Returns a slot only when the active queue acknowledges the id. When the acknowledged query was
 * the last of its update, that update's id is unlocked in the provider.
 */
private void completeQuery(long id)
{
	// An UPDATE arriving after the trackers were released changes nothing.
	if (activeQueries == null)
	{
		if (debug)
		{
			System.out.println("Scheduled queries:   Unregister query (Id=" + id
															+ ") aborted");
		}

		return;
	}

	if (activeQueries.acknowledge(id))
	{
		if (debug)
		{
			System.out.println("Scheduled queries:     Query (Id=" + id
													+ ") update completed");
		}

		remaining++;

		if (activeQueries.isLastCompleted())
		{
			long lastId = activeQueries.getLastId();


			queryProvider.unlockForUpdate(lastId);
		}
	}
}

 
/**
 * Asks the provider to remove every id still pending in the active queue; ids it reports as not
 * pending are completed here so their slots return. The five-second sleep then blocks the event
 * loop before the caller checks canStart again.
 */
private void stopPendingQueries()
{
	if (activeQueries == null)
	{
		if (debug)
			System.out.println("Scheduled queries:   Stop pending queries aborted");

		return;
	}

	ScheduledUpdate[] pendingUpdates = activeQueries.getPending();

	for (int k = 0; k < pendingUpdates.length; k++)
	{
		long[] pendingIds = pendingUpdates[k].getPending();

		for (int j = 0; j < pendingIds.length; j++)
		{
			if (debug)
			{
				System.out.println("Scheduled queries:   Stop pending query (Id="
															+ pendingIds[j] + ")");
			}

			if (!queryProvider.removeQuery(pendingIds[j]))
			{
				if (debug)
				{
					System.out.println("Scheduled queries:     Query (Id="
															+ pendingIds[j] + ") is not pending !");
				}

				completeQuery(pendingIds[j]);
			}
		}
	}

	try
	{
		Thread.currentThread().sleep(5000, 0);
	}
	catch(InterruptedException ex) {}
}


private void cleanup()
{
	releaseTrackers();

	if (eventQueue != null)
	{
		eventQueue.shutdown();
		eventQueue = null;
	}

	disabledDays = null;

	if (mailReporter != null)
	{
		mailReporter.close();
		mailReporter = null;
	}

	queryProvider = null;

	if (planner != null)
	{
		planner.reset();
		planner = null;
	}

	if (timeWindow != null)
	{
		timeWindow.dispose();
		timeWindow = null;
	}
}

		
/**
 * Compares today's Calendar.DAY_OF_WEEK (1 is Sunday, 7 is Saturday) against the configured
 * disabled days; an empty list enables every day.
 */
private boolean isDayEnabled()
{
	GregorianCalendar gen = null;
	int day = 0;

	if (disabledDays.length > 0)
	{
		gen = new GregorianCalendar(); 
		day = gen.get(Calendar.DAY_OF_WEEK);

		for (int k = 0; k < disabledDays.length; k++)
		{
			if (day == disabledDays[k])
			{
				if (debug)
					System.out.println("Scheduled queries:   Disabled day (" + day + ")");

				return false;
			}
		}
	}

	return true;
}

 
private void readMaxSimultaneous()
{
	int value = 0; 

	try
	{
		// A missing property makes parseInt throw NumberFormatException, which keeps the default
		// of 20; negative values are ignored too.
		if ((value = Integer.parseInt(System.
									getProperty("calrevik.scheduledQuery.maxSimultaneous"))) >= 0)
			maxSimultaneous = value;
	}
	catch(NumberFormatException ex) {}
}


/**
 * Converts the test property from seconds to millis, treating non-positive values as off and
 * raising anything below 20 to 20. Example: "5" gives 20000, "30" gives 30000, "-3" or "abc" gives
 * 0.
 */
private int readTestMode()
{
	int millis = 0;
	String value = System.getProperty(TEST_PROPERTY);

	if (value != null)
	{
		try
		{
			int delay = Integer.parseInt(value); 

			if (delay <= 0)
				delay = 0;
			else if (delay < 20)
				delay = 20;

			millis = delay * 1000;
		}
		catch(NumberFormatException ex) {}
	}

	if (millis > 0)
		System.out.println("Scheduled queries: Test mode = " + (millis > 0)
																						+ " (" + millis / 1000 + "s" + ")");

	return millis;
}

private void initMailServer() throws QueryHandlerException
{
	// The report name defaults to MailReport; only the mail host is required.
	String reportName = System.getProperty(
															"calrevik.scheduledQueryReport", "MailReport");
	String mailHost = System.getProperty("calrevik.mailServer");
	
	if (mailHost == null)
	{
		throw new QueryHandlerException(
						"Mail server name can't be found (calrevik.mailServer property)");
	}

	mailHost = mailHost.trim();
	mailReporter = new ReportMailer(reportName, mailHost);
}

}

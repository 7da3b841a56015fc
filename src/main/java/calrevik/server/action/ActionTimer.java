/*
 * Holds actions until their due time and then hands each one to the dispatcher's enqueueAction
 * from its own thread. schedule and cancelFor add entries to, or remove them from, a shared Vector
 * under the object's monitor. Both call notify so the sleeping run loop works out its wait again.
 * run holds the same monitor but gives it up while in wait. The thread starts once the constructor
 * has made its assignments, and shutdown ends the loop, after which the list and dispatcher are
 * dropped.
 */
package calrevik.server.action;

import java.util.Enumeration;
import java.util.Vector;

import calrevik.server.ErrorReporter;
import calrevik.server.QueryContext;
import calrevik.server.TrimmerLog;

/**
 * Time-out time sensitive actions and restart them in the queue.
 */
public class ActionTimer extends Thread
{
    /**
     * Unordered list of DelayedAction entries; run scans every entry on each pass instead of
     * keeping them sorted by due time.
     */
    private Vector actions;
    private ActionManager dispatcher;
    private boolean stopped;

    public ActionTimer(ActionManager dispatcher)
    {
        super("ActionTimer");
        this.actions = new Vector();
        this.dispatcher = null;
        this.stopped = false;

        this.dispatcher = dispatcher;
        // start comes last so the new thread never sees a null dispatcher or list.
        start();
    }

    /**
     * Assign an action to execute after a specified amount of time has passed.
     */
    public synchronized void schedule(Action action, long delay)
    {
        // Absolute due time in milliseconds; a delay of zero or less makes the action ready on the
        // next scan in run.
        long dueTime = System.currentTimeMillis() + delay;

        if (!this.stopped)
        {
            DelayedAction delayedAction = new DelayedAction(this);
            delayedAction.dueTime = dueTime;
            delayedAction.action = action;

            this.actions.addElement(delayedAction);
        }

        // Wakes run so that a due time earlier than the one it is sleeping toward is honoured;
        // notify is still called after shutdown, when nothing is added.
        notify();
    }

    /**
     * Cancel the current scheduled actions form be executed for a specific query.
     * @param context
     * @return Vector
     *  A list of actions that were scheduled but were cancelled.
     */
    public synchronized Vector cancelFor(QueryContext context)
    {
        Vector results = new Vector();
        // Iterates a copy because entries are removed from the live list inside the loop; matching
        // compares the QueryContext by reference, not with equals.
        Vector tmpActions = (Vector) this.actions.clone();

        Enumeration enumerator = tmpActions.elements();

        while (enumerator.hasMoreElements())
        {
            DelayedAction delayedAction = (DelayedAction) enumerator.nextElement();

            if (delayedAction.action.getQuery() == context)
            {
                this.actions.removeElement(delayedAction);

                results.addElement(delayedAction.action);
            }
        }

        if (results.size() > 0)
        {
            // Wakes run only when something was removed, so it can lengthen its wait.
            notify();
        }

        return results;
    }

    /**
     *  Returns the number of pending actions in the queue.
     */
    public synchronized int pendingCount()
    {
        return this.actions.size();
    }

    /**
     * Shutdown the timer thread.
     */
    public synchronized void shutdown()
    {
        this.stopped = true;

        notify();
    }

    /**
     * Main thread of ActionTimer.
     */
    public synchronized void run()
    {
        // Marker value meaning no pending entry was seen; while nextWait still equals it, the loop
        // waits with no timeout until notified.
        final long TEN_HOURS = (10 * 60 * 60 * 1000);

        while (!this.stopped)
        {
            try
            {
                long nextWait = TEN_HOURS;
                long currentTime = System.currentTimeMillis();
                Vector tmpActions = (Vector) this.actions.clone();

                // Run all ready tasks
                Enumeration enumerator = tmpActions.elements();

                while (enumerator.hasMoreElements())
                {
                    DelayedAction delayedAction = (DelayedAction) enumerator.nextElement();

                    // Due entries go to the dispatcher, and the rest shrink nextWait to the
                    // smallest remaining time. Example: entries due in 250 ms and 900 ms give
                    // nextWait 250, so the thread sleeps 250 ms.
                    if (currentTime >= delayedAction.dueTime)
                    {
                        this.actions.removeElement(delayedAction);
                        this.dispatcher.enqueueAction(delayedAction.action);
                    }
                    else if ((delayedAction.dueTime - currentTime) <= nextWait)
                    {
                        nextWait = delayedAction.dueTime - currentTime;
                    }
                }

                // If the wait time has already passed, check again without waiting.
                if (nextWait <= (System.currentTimeMillis() - currentTime))
                {
                    // If the scan took at least as long as the shortest remaining time (say
                    // nextWait 5 ms and a 7 ms scan), the loop scans again at once instead of
                    // sleeping.
                    continue;
                }

                try
                {
                    // Wait to receive an action
                    if (nextWait == TEN_HOURS)
                    {
                        wait();
                    }
                    else
                    {
                        if (nextWait <= 0)
                        {
                            // Object.wait(0) would block with no timeout, so a non-positive wait
                            // becomes one second.
                            nextWait = 1000;
                        }

                        wait(nextWait);
                    }
                }
                catch (InterruptedException e)
                {
                    TrimmerLog.dumpException(e);
                    // An interrupt ends the loop without setting stopped, and the same cleanup
                    // below still runs.
                    break;
                }
            }
            catch (Error e)
            {
                // An Error is reported and the loop goes on with its next pass.
                ErrorReporter.report(e);
            }
        }

        // exit run
        TrimmerLog.traceMsg("ActionTimer: exiting...");

        this.dispatcher = null;
        // After this, describe returns null because actions is null.
        this.actions.removeAllElements();
        this.actions = null;
    }

    public synchronized String describe()
    {
        if (this.actions == null)
        {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < this.actions.size(); i++)
        {
            DelayedAction delayedAction = (DelayedAction) this.actions.elementAt(i);

            // Remaining time is negative for an entry that is overdue but not yet taken by run.
            buffer.append("action(" + i + ") = " + delayedAction.action + " adapter="
                    + delayedAction.action.getBackendName() + " query id=" + delayedAction.action.getQueryId()
                    + " remaining time to wait(ms)=" + (delayedAction.dueTime - currentTime) + "\n");
        }

        return buffer.toString();
    }
}

/*
 * Runs one worker thread that takes Actions from a shared Queue and gets a Wrapper from the
 * Allocator for the action's backend. It executes the action and reports results and status events
 * back through the ActionManager. The integer state drives control: run switches on it,
 * processQuery and cancel change it, and setState accepts only allowed transitions, renames the
 * thread and wakes waiters. Other threads call cancel and terminate while the broker thread may be
 * blocked inside wrapper execution. The wrapper goes back to the allocator in state 5 before the
 * broker returns to state 1.
 */
package calrevik.server.action;

import java.util.Vector;

import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.serverapi.Allocator;
import calrevik.adapter.serverapi.SearchAction;
import calrevik.adapter.serverapi.Wrapper;
import calrevik.data.CalrevikEvent;
import calrevik.server.ErrorReporter;
import calrevik.server.TrimmerLog;
import calrevik.util.ServerConfig;
import calrevik.util.pattern.Queue;

/**
 * Broker implementation.
 *
 * <p>
 * Broker states: 0 initializing, 1 ready, 2 processing, 3 cancelling, 4 stopping, 5 releasing the wrapper,
 * 6 exiting.
 * </p>
 */
class BaseBroker extends Thread implements Broker
{
    protected ActionManager dispatcher;
    protected Queue queue;
    protected Allocator allocator;
    protected Action currentAction;
    protected Wrapper wrapper;
    /**
     * One of the seven states in the class comment; it is written through setState, but run's loop
     * and cancel read it without holding the monitor.
     */
    protected int state;
    protected String baseName;
    /**
     * Time execute started or the last batch was delivered, used for the elapsed time logged with
     * each batch.
     */
    protected long lastActivityTime;

    public BaseBroker(ActionManager dispatcher, ThreadGroup group, String name, Queue queue, Allocator allocator)
    {
        super(group, name);

        this.dispatcher = null;
        this.queue = null;
        this.allocator = null;
        this.currentAction = null;
        this.wrapper = null;
        this.state = 0;
        this.lastActivityTime = 0;

        this.dispatcher = dispatcher;
        this.queue = queue;
        this.allocator = allocator;
        this.baseName = name;
    }

    /**
     * Cancel the action currently being processed.
     */
    public void cancel()
    {
        setState(3);

        // setState(3) is accepted only from state 2, so a cancel with no action in progress is
        // ignored and the wrapper is not touched.
        if (this.state == 3)
        {
            try
            {
                if (this.wrapper != null)
                {
                    // Once execute returns on the broker thread, processQuery sees the state is no
                    // longer 2 and skips completion.
                    this.wrapper.abortCurrentSearch();
                }
            }
            catch (Exception e)
            {
                TrimmerLog.errorMsg(getName() + ": BaseBroker.abort() caught error from wrapper:" + this.wrapper + " Exception:" + e);
                TrimmerLog.dumpException(e);
            }
            catch (Error e)
            {
                ErrorReporter.report(e);
            }
            finally
            {
                // Entering 4 calls notifyAll, which releases the broker thread if run is waiting
                // in state 3; the finally makes this happen even when abort throws.
                setState(4);
            }
        }
    }

    /**
     * Send results to for an action.
     */
    public void deliverResults(Vector results)
    {
        // Results arriving after a stop, or with no current action, are dropped silently;
        // otherwise a type 5 event carrying the batch size goes out before the results.
        if ((this.state == 4) || ((this.currentAction == null)))
        {
            return;
        }

        // Reset timers.
        long currentTime = System.currentTimeMillis();
        // Example: execute starts at t=1000 and batches arrive at 1600 and 1900, giving logged
        // elapsed times of 600 and 300 ms.
        long elapsedTime = currentTime - this.lastActivityTime;
        this.lastActivityTime = currentTime;

        // Log
        TrimmerLog.foundMsg(this.currentAction.getQuery().getQuery(), this.currentAction.getBackendName(), results.size(), elapsedTime);

        // Send event
        reportStatus(5, 0, Integer.toString(results.size()));

        // Send the results
        this.dispatcher.deliverResults(this.currentAction, results);
    }

    /**
     * Send an event of the given type and code for the current action.
     */
    public void reportStatus(int type, int error, String description)
    {
        if ((this.state == 4) || (this.currentAction == null))
        {
            return;
        }

        // Types 2, 3 and 4 are passed on only in click mode.
        if (!ServerConfig.isClickMode()
                && ((type == 2) || (type == 3) || (type == 4)))
        {
            return;
        }

        // A type 1 event whose description is "click" is never dispatched; description must not be
        // null for type 1, since equals is called on it.
        if (!((type == 1) && (description.equals("click"))))
        {
            this.dispatcher.dispatchEvent(this.currentAction, new CalrevikEvent(type, error, this.currentAction.getQueryId(), this.currentAction.getBackendName(), description));
        }
    }

    /**
     * Get the current state of the broker.
     */
    public int getBrokerState()
    {
        return this.state;
    }

    /**
     * Shutdown the broker.
     */
    public void terminate()
    {
        // Skips the transition table, so terminate works from any state, and wakes a run loop
        // waiting in state 3 so it can leave.
        setState(6);

        if (this.wrapper != null)
        {
            try
            {
                // Runs on the calling thread, possibly while the broker thread is still inside
                // execute on this same wrapper.
                this.wrapper.shutdown();
            }
            catch (Exception e)
            {
                TrimmerLog.errorMsg(getName() + ": BaseBroker.shutdown() caught error from wrapper:" + this.wrapper + " Exception:" + e);
                TrimmerLog.dumpException(e);
            }
            catch (Error e)
            {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Set the state of the broker. This sets only the broker state and does not cause any action other than
     * changing the state and the name of the thread.
     */
    protected synchronized void setState(int state)
    {
        // Special test for terminate...
        if (state == 6)
        {
            this.state = 6;
            this.notifyAll();

            return;
        }

        boolean stateChanged = false;
        boolean changeName = false;

        // Transition table: 0 to 1; 1 to 1 or 2; 2 to 1, 3 or 5; 3 to 1 or 4; 4 to 1 or 5; 5 to 1;
        // nothing leaves 6 here. Any other request is ignored without error. Example: setState(5)
        // while cancel holds 3 leaves the state at 3.
        switch (this.state)
        {
        case 0:
            if (state == 1)
            {
                stateChanged = true;
                changeName = true;
            }

            break;

        case 1:
            if ((state == 1) || (state == 2))
            {
                stateChanged = true;
                changeName = true;
            }

            break;

        case 2:
            if ((state == 1) || (state == 3) || (state == 5))
            {
                stateChanged = true;
                changeName = true;
            }

            break;

        case 3:
            boolean releasingWhileCancelling = (state == 5);

            if ((state == 1) || (state == 4))
            {
                stateChanged = true;
                changeName = true;
            }

            break;

        case 4:
            if ((state == 1) || (state == 5))
            {
                stateChanged = true;
                changeName = true;
            }

            break;

        case 5:
            if (state == 1)
            {
                stateChanged = true;
                changeName = true;
            }

            break;

        case 6:
            boolean exitingAndNewStatePassed = true;

            break;
        }

        if (stateChanged)
        {
            this.state = state;

            if (changeName)
            {
                String backend = null;

                if (this.currentAction != null)
                {
                    backend = this.currentAction.getBackendName();
                }

                if (backend == null)
                {
                    backend = "<unknown backend>";
                }

                // States 3 and 5 have no case, so the thread keeps its previous name while
                // cancelling or releasing.
                switch (this.state)
                {
                case 0:
                    setName(backend + ":uninitialized");

                    break;

                case 1:
                    // Returns to the name given at construction once idle.
                    setName(baseName);

                    break;

                case 2:
                    setName(backend + ":processing");

                    break;

                case 4:
                    setName(backend + ":stopping");

                    break;

                case 6:
                    setName(backend + ":exiting");

                    break;
                }
            }

            if (this.state == 4)
            {
                // Wakes the run thread waiting in state 3 once cancellation reaches the stopping
                // state.
                this.notifyAll();
            }
        }
    }

    /**
     * This is where we process a query. We make sure we log everything even if we run into errors.
     */
    private void processQuery()
    {
        // Associate the action with this broker.
        this.dispatcher.assignBroker(this.currentAction, this);

        // Grab an instance of the wrapper.
        try
        {
            // A configuration failure is only logged; wrapper stays null, since run cleared it in
            // state 1, and the branch below handles that.
            this.wrapper = this.allocator.get(this.currentAction.getBackendName());
        }
        catch (AdapterConfigException e)
        {
            TrimmerLog.dumpException(e);
        }

        // The failure path moves from 2 to 5, and run's release step skips the allocator because
        // the wrapper is null.
        if (this.wrapper == null)
        {
            // Adapter error. Work not put back on queue.
            TrimmerLog.errorMsg(getName() + ": unable to get instance of wrapper [" + this.currentAction.getBackendName() + "]");

            // Inform caller of the failure...
            reportStatus(7, 71, "");

            // Clear
            this.dispatcher.discardAction(this.currentAction);

            // Next task...
            setState(5);

            return;
        }

        // Record the activity time
        this.lastActivityTime = System.currentTimeMillis();

        // lastActivityTime was set just above, so the first deliverResults measures from the start
        // of execute.
        try
        {
            // Execute
            // This is very time consuming...
            this.wrapper.execute(this.currentAction.getWrapper());

            // Completion is reported only if no cancel moved the state away from 2 during execute;
            // otherwise the cancel path in run finishes the action.
            if (this.state == 2)
            {
                if (this.currentAction.getWrapper() instanceof SearchAction)
                {
                    // Log to file
                    TrimmerLog.endMsg(this.currentAction.getQuery().getQuery(), this.currentAction.getBackendName());
                }

                // Send event since we were not cancelled
                reportStatus(6, 60, "");

                // Work is completed.
                this.dispatcher.completeAction(this.currentAction);

                // Next task...
                setState(5);
            }
        }
        catch (AdapterException e)
        {
            // Log the action
            calrevik.data.Query query = null;

            if ((this.currentAction.getWrapper() instanceof SearchAction) && (this.currentAction.getQuery() != null))
            {
                query = this.currentAction.getQuery().getQuery();
            }

            TrimmerLog.wrapperExceptionMsg(query, this.currentAction.getBackendName(), e);

            // Action not completed
            switch (e.getId())
            {
            // Each failure id maps to a type 7 event with its own code, and then the action is
            // discarded; id 4 alone goes to retryOrFail and sends no event.
            case 1:
            case 5:
            case 6:
            case 7:
                reportStatus(7, 71, e.getMessage());
                this.dispatcher.discardAction(this.currentAction);

                break;

            case 2:
                reportStatus(7, 73, "");
                this.dispatcher.discardAction(this.currentAction);

                break;

            case 3:
                reportStatus(7, 70, "");
                this.dispatcher.discardAction(this.currentAction);

                break;

            case 4:
                this.dispatcher.retryOrFail(this.currentAction);

                break;

            case 9:
                reportStatus(7, 75, "");
                this.dispatcher.discardAction(this.currentAction);

                break;

            case 10:
                reportStatus(7, 76, "");
                this.dispatcher.discardAction(this.currentAction);

                break;

            case 11:
                reportStatus(7, 77, "");
                this.dispatcher.discardAction(this.currentAction);

                break;

            default:
                reportStatus(7, 74, "");
                this.dispatcher.discardAction(this.currentAction);

                break;
            }

            // Action handled. Release the wrapper and move on.
            setState(5);
        }
        catch (Exception e)
        {
            TrimmerLog.errorMsg(getName() + ": unable to process query for [" + this.currentAction.getBackendName() + "], caught error\n" + e);
            TrimmerLog.dumpException(e);

            // Like the other failure paths, this ends with setState(5), which is refused while a
            // cancel holds state 3 (run then waits for 4). It is accepted from 4, in which case
            // run releases the wrapper without the case 4 stop record.
            reportStatus(7, 74, "");

            // Discard this action.
            this.dispatcher.discardAction(this.currentAction);

            // Get back to work...
            setState(5);
        }
        catch (LinkageError e)
        {
            // LinkageError is an Error, not an Exception, so it needs its own handler to get the
            // same discard-and-continue handling; other Errors reach run.
            TrimmerLog.errorMsg(getName() + ": unable to process query for [" + this.currentAction.getBackendName() + "], caught error\n" + e);
            TrimmerLog.dumpException(e);

            reportStatus(7, 74, "");

            // Discard this action.
            this.dispatcher.discardAction(this.currentAction);

            // Get back to work...
            setState(5);
        }
    }

    /**
     * This is the main loop for a broker thread.
     */
    public void run()
    {
        // Leaves state 0 and takes the base thread name.
        setState(1);

        while (this.state != 6)
        {
            try
            {
                switch (this.state)
                {
                case 1:
                    // Reset
                    this.wrapper = null;
                    this.currentAction = null;

                    // Try to pull a job. If we don't get one return to this state.
                    this.currentAction = (Action) this.queue.get();

                    // A null result leaves the state at 1, so the loop polls the queue again.
                    if (this.currentAction != null)
                    {
                        setState(2);
                    }

                    break;

                case 2:
                    processQuery();

                    break;

                case 3:
                    synchronized (this)
                    {
                        // Wait for the cancellation to flush out.
                        try
                        {
                            // Rechecked under the monitor so that a move to 4 between the switch
                            // and here is not missed, which would leave wait blocked until some
                            // later notifyAll.
                            if (this.state == 3)
                            {
                                wait();
                            }
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }

                    break;

                case 4:
                    // Record request as stopped.
                    TrimmerLog.log("Query/" + this.currentAction.getQueryId(), getName(), "STOP",
                            this.currentAction.getBackendName(), "CALREVIK/1.5", "200", 0);

                    // Marks the stopped action completed in the dispatcher before the wrapper is
                    // released.
                    this.dispatcher.markCompleted(this.currentAction);

                    // Inform calling process search no longer in process...
                    reportStatus(6, 61, "");

                    // Release the wrapper next.
                    setState(5);

                    break;

                case 5:

                    // Release the wrapper back to the allocator.
                    if ((this.allocator != null) && (this.wrapper != null))
                    {
                        // Returns the wrapper for reuse; a null wrapper from a failed allocation
                        // is skipped.
                        this.allocator.release(this.wrapper);
                    }

                    setState(1);

                    break;
                }
            }
            catch (Exception e)
            {
                TrimmerLog.errorMsg(getName() + ": BaseBroker.run() caught fatal error.\n" + e);
                TrimmerLog.dumpException(e);

                // Discards whatever action was current and goes back to state 1 so the broker
                // keeps serving the queue.
                if (currentAction != null)
                {
                    this.dispatcher.discardAction(this.currentAction);
                }

                // Start processing next action.
                setState(1);
            }
            catch (Error e)
            {
                ErrorReporter.report(e);

                if (currentAction != null)
                {
                    this.dispatcher.discardAction(this.currentAction);
                }

                // Start processing next action.
                setState(1);
            }
            catch (Throwable e)
            {
                TrimmerLog.errorMsg(getName() + ": BaseBroker.run() caught fatal error at:" + System.currentTimeMillis()
                        + ".\n" + e);
                TrimmerLog.dumpException(e);
                // A Throwable that is neither an Exception nor an Error ends the loop and leads to
                // the shutdown below.
                break;
            }
        }

        TrimmerLog.traceMsg(getName() + ": BaseBroker shutting down\n");

        // Get rid of everything we have
        this.dispatcher = null;
        // Drops references so the finished thread holds none of the shared objects.
        this.queue = null;
        this.allocator = null;
        this.currentAction = null;
        this.wrapper = null;
    }
}

/*
 * Builds the user interface chosen by the mode, then creates and wires the user, communication,
 * query and action managers, passing itself as their listener. The callbacks from clients,
 * queries, results and the action queue update plain counters and call ui.onStart so the interface
 * can refresh, and the getters expose those counters. Account locks are kept in a map keyed by
 * owner id: the first usage creates a lock and registers it with the access controller, and the
 * last removed usage unregisters and disposes it. shutdown stops the managers, clears the
 * references and wakes any thread blocked in awaitShutdown.
 */
package calrevik.server.control;

import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.client.QueryControl;
import calrevik.data.BackendSettings;
import calrevik.data.Constraint;
import calrevik.data.Counter;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;
import calrevik.server.TrimmerLog;
import calrevik.server.action.ActionException;
import calrevik.server.action.ActionManager;
import calrevik.server.action.ActionQueueListener;
import calrevik.server.communication.ClientCallback;
import calrevik.server.communication.CommunicationException;
import calrevik.server.communication.CommunicationManager;
import calrevik.server.control.gui.StatusPanel;
import calrevik.server.query.ClientListener;
import calrevik.server.query.PersistenceQueryManager;
import calrevik.server.query.QueryManager;
import calrevik.server.query.QueryManagerException;
import calrevik.server.query.QueryResultListener;
import calrevik.server.security.PermissionException;
import calrevik.server.user.AccountException;
import calrevik.server.user.UserManager;
import calrevik.storeapi.Account;
import calrevik.util.ConfigException;
import calrevik.util.PropsUtil;
import calrevik.util.ServerConfig;

/**
 * Runs the Calrevik server and gathers its statistics for the user interface
 * (GUI, text console or performance recorder).
 */
public class ServerMonitor implements ClientListener, QueryManager, QueryResultListener, ActionQueueListener, AccountLockListener {


    /**
     * Statistics counters; each is written by one listener callback and read by the matching
     * getter.
     */
    private int clientCount = 0;
    private int brokerCount = 0;
    private int blockedCount = 0;
    private int queueSize = 0;
    private int pendingCount = 0;
    private int queryCount = 0;
    private String lastSearch = "...";
    private int receivedCount = 0;
    private int sessionCount = 0;
    private int failureCount = 0;
    private int abortCount = 0;
    private int backendCount = 0;
    /**
     * Backend display name mapped to a Counter from 0 to 12. It is null before startServer and
     * after clearReferences.
     */
    private Map backendStates; // maps backend name to its Counter

    /* operational references */
    protected UserManager userManager = null;
    protected CommunicationManager communication = null;
    protected PersistenceQueryManager queryManager = null;
    protected ActionManager actionManager = null;
    protected ServerConfig serverConfig = null;

    /** UI implementation */
    protected ServerListener ui = null;

    /** Operational mode, {GUI_MODE, CONSOLE_MODE, PERF_MODE, SERVICE_MODE} */
    protected int mode;


    /**
     * Owner id, as a Long, mapped to its AccountLockImpl. Compound get-then-put sequences
     * synchronize on this map itself.
     */
    protected Map accountLocks = new Hashtable(10);


    public ServerMonitor(int mode, String configPath) throws ServerStartException {
        this.mode = mode;
        switch (mode) {
        // If the GUI cannot be built because of an InternalError, the server falls back to the
        // text interface instead of failing. For the other modes, a failure to build the interface
        // is rethrown.
        case GUI_MODE:
            try {
                // build and initialize the GUI monitor
                this.ui = new StatusPanel(this);
                ((StatusPanel)this.ui).initialize();
            } catch (java.lang.InternalError ex) {
                System.out.println("Impossible to display GUI. Running text UI instead. Caught:" + ex);
                this.ui = new ConsoleServerListener(this);
            }
            break;
        case CONSOLE_MODE:
        case SERVICE_MODE:
            try {
                this.ui = new ConsoleServerListener(this);
            } catch (ServerStartException ex) {
                System.err.println("Impossible to load text user interface. Caught:" + ex);
                throw ex;
            }
            break;
        case PERF_MODE:
            try {
                this.ui = new PerfRecorder(this);
            } catch (ServerStartException ex) {
                System.err.println("Impossible to load perf recorder user interface. Caught:" + ex);
                throw ex;
            }
            break;
        default:
            try {
                this.ui = new ConsoleServerListener(this);
            } catch (ServerStartException ex) {
                System.err.println("Impossible to load text user interface. Caught:" + ex);
                throw ex;
            }
            break;
        }
        // startServer has already reported the cause through ui.onStartupError, so only the
        // partial references are dropped before throwing.
        if (!this.startServer(configPath)) {
            clearReferences();
            throw new ServerStartException("Impossible to start Calrevik server. User has received feedback");
        }
        try {
            // A bad JSP port or host only skips the start-up message; the server keeps running.
            int port = Integer.valueOf(ServerConfig.getJspPort());
            this.ui.onConnect(ServerConfig.getJspHost(), port);
        } catch (Exception ex) {
            TrimmerLog.errorMsg("ServerMonitor: Impossible to print start-up message or get access to host or port for display. Caught:" + ex);
            TrimmerLog.dumpException(ex);
        }
    }

    /**
     * subclasses may invoke this method to shut the server down.
     */
    public void shutdown() {
        // The managers are stopped in one try block, so a failure in one step skips the remaining
        // ones. The UI is still notified and the references are still cleared.
        try {
            this.communication.stop();
            this.queryManager.dispose();
            this.userManager.shutdown();
            this.actionManager.shutdown();
        } catch (Exception ex) {
            TrimmerLog.errorMsg("ServerMonitor: exception caught while shutting down. Caught:" + ex);
            TrimmerLog.dumpException(ex);
        }
        if (this.ui != null) this.ui.onShutdown();
        this.clearReferences();

        // Wakes the threads blocked in awaitShutdown.
        synchronized (this) { notifyAll(); }
    }



    /**
     * Blocks the current calling thread until the server shuts down.
     */
    protected void awaitShutdown() {
        // Returns when shutdown calls notifyAll, or silently on interruption.
        try { synchronized (this) { this.wait(); } } catch(InterruptedException ex) {}
    }

    /**
     * Get the number of clients connected to the server.
     */
    public int getClientCount() {
    	return this.clientCount;
    }

    public int getBrokerCount() {
        return this.brokerCount;
    }

    public int getBlockedCount() {
        return this.blockedCount;
    }

    public int getQueueSize() {
        return this.queueSize;
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    public int getQueryCount() {
        return this.queryCount;
    }

    public int getReceivedCount() {
        return this.receivedCount;
    }

    public String getLastSearch() {
        return this.lastSearch;
    }

    public int getSessionCount() {
        return this.sessionCount;
    }

    /**
     * Get the total number of SearchFailed events.
     */
    public int getFailureCount() {
        return this.failureCount;
    }

    /**
     * Get the total number of SearchAborted events.
     */
    public int getAbortCount() {
        return this.abortCount;
    }

    /**
     * Get the current number of active backends.
     */
    public int getBackendCount() {
    	return this.backendCount;
    }

    /**
     * Describe the state of each backend, one line per backend.
     */
    public String getBackendStates() {
        // Returns the empty string before start-up and after shutdown. A counter of 3 prints
        // "active (3)", and one of 5 or more prints "broken (5)".
        if (this.backendStates == null) return "";
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry entry : (Set<Map.Entry>) this.backendStates.entrySet()) {
            String backendName = (String) entry.getKey();
            buffer.append("\t\t");
            buffer.append(backendName);
            buffer.append(":\t\t");
            Counter state = (Counter) entry.getValue();
            buffer.append(state.getValue() < 5 ? "active" : "broken");
            buffer.append(" (");
            buffer.append(state.getValue());
            buffer.append(")\n");
        }
        return buffer.toString();
    }


    /**
     * The client has subscribed with the server.
     */
    public void connected(ClientCallback client) { this.clientCount++; this.ui.onStart(); }

    /**
     * The client has left the server.
     */
    public void disconnected(long clientId) { 
    	// Clamped so that an extra disconnect cannot drive the client count below zero.
    	this.clientCount--;
    	if (this.clientCount<0) this.clientCount=0;
    	this.ui.onStart();
    }

    public void migrateQueries(long clientId) { }

    /**
     * With calrevik.serverGUI.showSearches true, the value of the first constraint is shown;
     * otherwise the names of the selected backends. A missing query or domain raises
     * NullPointerException, which resets the display to "...".
     */
    public void addConnection(ClientCallback client, QueryContext host) {
        try {
            if (PropsUtil.isTrue(System.getProperty("calrevik.serverGUI.showSearches", "false")))
                setLastSearch(((Constraint)host.getQuery().getConstraints().nextElement()).getValue());
            else
                setLastSearch(formatBackendNames(host.getQuery().getDomainSelection()));
        } catch (NullPointerException ex) {
            this.lastSearch = "...";
        }
        // Both ordinary queries and embedded-object openings count as queries.
        this.queryCount++;
        this.ui.onStart();
    }

    public void openEmbedded(EmbeddedObjectReference ref, BackendSettings settings, EmbeddedObjectReceiver receiver, Account account) {
        this.queryCount++;
        this.ui.onStart(); 
    }

    public boolean removeQuery(long searchId) {
        return true; //just ignore
    }

    public void deleteQuery(long searchId) { }

    public void saveQuery(QueryControl ctl) throws QueryManagerException { }


    // QueryResultListener

    /**
     * Adds the number of received elements to the received count.
     */
    public void receiving(QueryContext host, String backendName, Vector events) {
        // Counts individual received events, not calls.
        this.receivedCount += events.size();
        this.ui.onStart();
    }

    public void searchCompleted(QueryContext host) { }

    public void status(QueryContext host, String fullBackendName, CalrevikEvent status) {
        // The 7/71 case must be tested before the general id 7 case; otherwise aborts would be
        // counted as plain failures and the backend counter would not change. An abort moves the
        // backend counter up toward broken, id 6 moves it down, and any other id 7 only counts a
        // failure.
        if (status.getId() == 7 && status.getSubid() == 71) {
            this.abortCount++;
            updateBackendState(fullBackendName, false);
            this.ui.onStart();
        } else
        if (status.getId() == 6) {
            updateBackendState(fullBackendName, true);
            this.ui.onStart();
        } else
        if (status.getId() == 7) {
            this.failureCount++;
            this.ui.onStart();
        }
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
        this.ui.onStart();
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
        this.ui.onStart();
    }

    public void setBrokerCount(int brokerCount) {
        this.brokerCount = brokerCount;
        this.ui.onStart();
    }

    public void setBlockedCount(int blockedCount) {
        // Stores the broker count minus the argument, so it depends on setBrokerCount having been
        // called first. Example: 10 brokers and an argument of 3 give 7.
        this.blockedCount = this.brokerCount - blockedCount;
        this.ui.onStart();
    }

    /** @noDOC */
    public void setLowerBound(float loadAverage) { }

    /** @noDOC */
    public void setUpperBound(float loadAverage) { }

    /** Setup an account lock */
    public void setAccountLock(long owner, int usage, String usageArgument, boolean viaUI) throws AccountLockedException, AccountException {
    	// The first usage for an owner creates a lock, registers it with the access controller and
    	// only then stores it, so a refusal by the access controller leaves the map unchanged. A
    	// RemoteException while creating the lock is logged and the method returns with no lock
    	// and no exception. Later usages are added to the existing lock with the inverted viaUI
    	// flag.
    	synchronized(this.accountLocks) {
	    	AccountLockImpl lock = (AccountLockImpl)this.accountLocks.get(new Long(owner));
	        if (lock == null) {
	            AccountLockImpl accountLockImpl;
				try { accountLockImpl = new AccountLockImpl(owner, usage, usageArgument, this); }
				catch (RemoteException ex) { TrimmerLog.dumpException(ex); return; }
	            this.userManager.getAccessController().setAccountLock(owner, accountLockImpl, viaUI);
	            this.accountLocks.put(new Long(owner), accountLockImpl);
	        } else
	            lock.addUsage(usage, usageArgument, !viaUI);
    	}
	}

    /** Clear all usages of one type */
    public void clearAccountLock(long owner, int usage) {
    	// An unknown owner is ignored. The lock is released only once its last usage is gone; the
    	// access controller is notified only if the lock was not already invalidated, but the lock
    	// is always disposed and removed.
    	synchronized(this.accountLocks) {
	    	AccountLockImpl lock = (AccountLockImpl)this.accountLocks.get(new Long(owner));
	        if (lock != null) {
	        	lock.removeUsage(usage);
	        	if (!lock.hasUsages()) {
	        		if (!lock.isInvalidated()) {
	        			// the stored lock is the stub of this one, and a stub equals only a stub
	        			try { this.userManager.getAccessController().clearOwnedAccountLock(owner, (AccountLock) java.rmi.server.RemoteObject.toStub(lock)); }
	        			catch(AccountLockedException ex) { TrimmerLog.errorMsg("Unable to clear the current lock. Probably not notified of invalidity. Caught:"+ex); TrimmerLog.dumpException(ex); }
	        			catch(java.rmi.NoSuchObjectException ex) { TrimmerLog.dumpException(ex); }
	        		}
					lock.dispose();
	        		this.accountLocks.remove(new Long(owner));
	        	}
	        }
    	}
    }

	/** Implement AccountLockListener */
	public boolean isAccountAvailable(long accountID) {
		// Availability is decided by the communication manager, not by the accountLocks map.
		return !this.communication.isAccountLocked(accountID);
	}


    /**
     * An account lock has been invalidated.  Drop all pending usages.
     */
    protected void releaseUsages(long owner) {
        // The entry is removed while holding the map lock, and the usages are released outside it.
        // The owner must have an entry, because the result is used without a null check.
        AccountLockImpl lock = null;
        synchronized (this.accountLocks) {
            lock = (AccountLockImpl) this.accountLocks.get(new Long(owner));
            this.accountLocks.remove(new Long(owner));
        }
        int[] intArray = lock.getUsageTypes();
		for (int i=0; i<intArray.length; i++) {
			switch (intArray[i]) {
			// Communication usages close the owner's session, and action usages release the
			// account in the query manager.
			case USAGE_COMMUNICATION: this.communication.closeSession(owner); break;
			case USAGE_ACTION: this.queryManager.releaseAccount(owner);
			}
		}
    }

    /**
     * Get RMI service urls
     */
    protected String[] getRmiUrls() {
    	return this.communication.getRmiUrls();
    }

    /**
     * Once this has run, the manager-based methods need startServer to run again.
     */
    protected void clearReferences() {
    	this.serverConfig = null;
        this.userManager = null;
        this.communication = null;
        this.queryManager = null;
        this.actionManager = null;
        if (this.backendStates!=null) { this.backendStates.clear(); this.backendStates = null; }
    }


    /**
     * Creates and starts the server components.
     * Errors are reported to the user interface and make the result false.
     */
    protected boolean startServer(String configPath) {

    	// setup the configurations
        try { this.serverConfig = new ServerConfig(configPath); }
        catch (ConfigException ex) { this.ui.onStartupError(1, ex); return false; }
        catch (AdapterException ex) { this.ui.onStartupError(1, ex); return false; }
        catch (calrevik.server.security.PermissionException ex) { this.ui.onStartupError(5, (PermissionException)ex.fillInStackTrace()); return false; }

		// install trimmer log
		new TrimmerLog();
		// In service mode, standard output and error are redirected to the trimmer log streams,
		// which is why TrimmerLog is installed just before this.
		if (this.mode==SERVICE_MODE) {
			PrintStream outStream = TrimmerLog.getTraceLogStream();
			PrintStream errStream = TrimmerLog.getErrorLogStream();
			if (outStream!=null) System.setOut(new PrintStream(outStream));
			if (errStream!=null) System.setErr(new PrintStream(errStream));
		}
		// setup the RMI stack
		if (System.getProperty("java.rmi.server.codebase")==null) {
			// first check for the property in props
	    	String codebase = System.getProperty("calrevik.server.rmi.codebase");
	    	// This branch is only reached when java.rmi.server.codebase is unset. A
	    	// calrevik.server.rmi.codebase value is copied into it; otherwise useCodebaseOnly is
	    	// forced to true unless it was set explicitly.
	    	if (codebase==null) {
	    		// property not given, so set the property useCodebaseOnly
	    		if (System.getProperty("java.rmi.server.useCodebaseOnly")==null) System.setProperty("java.rmi.server.useCodebaseOnly", "true");
	    	}
	    	else System.getProperties().put("java.rmi.server.codebase", codebase);
		}

		// creates the user manager
        try { this.userManager = new UserManager(true); }
        catch (AccountException ex) { this.ui.onStartupError(4, ex); return false; }

        // creates the communication manager (not yet started)
        this.communication = new CommunicationManager(this, this);

        // creates the query manager
        try { this.queryManager = new PersistenceQueryManager(this, this); }
        catch (QueryManagerException ex) { this.ui.onStartupError(3, ex); return false; }

        // creates the action manager
        try { this.actionManager = new ActionManager(this, this, this.serverConfig); }
        catch (ActionException ex) { this.ui.onStartupError(4, ex); return false; }
        catch (calrevik.server.security.PermissionException ex) { this.ui.onStartupError(5, (PermissionException)ex.fillInStackTrace()); return false; }

		// get the number of backends
		this.backendCount = DomainConfig.getConfig(0L).getRootDomain().getNbrBackends();
		// backendCount starts at the total number of backends in the root domain of configuration
		// 0, and updateBackendState then moves it as backends break or recover.
		this.backendStates = new HashMap(this.backendCount);

        // finish the initialization ( Communication : (CommunicationListener, QueryServiceFactory, SearchServiceFactory) )
        this.communication.setServices(this.queryManager, this.queryManager, this.queryManager);
        // (AccountLockInterface, ContextBuilder)
        this.communication.setStorage(this.userManager.getAccessController(), this.userManager.getContextStorage());
        // The services and storage are wired into the communication manager before the query and
        // action managers are initialized, and communication is started last, after all the
        // wiring.
        try { this.queryManager.initialize(this.actionManager, this.userManager.getContextStorage(), this.userManager.getAccessController()); }
        catch (QueryManagerException ex) { this.ui.onStartupError(4, ex); return false; }
        try { this.actionManager.setResultSink(this.queryManager); }
        catch (ActionException ex) { this.ui.onStartupError(4, ex); return false; }

        // The startup error codes are: 1 configuration, 2 communication, 3 query manager creation,
        // 4 user, action or initialization failures, and 5 permissions.
        try {
		   // start the communication
		   this.communication.start();
		   return true;
        } catch(CommunicationException ex) {
            this.ui.onStartupError(2, ex);
            return false;
        }
    }


	/**
	 * Update the counter of a backend; a backend counts as broken once its
	 * counter reaches 5 and as active again when it falls back to 4.
	 */
	private void updateBackendState(String fullBackendName, boolean isDown) {
		// Before start-up or after clearReferences, status updates are ignored.
		if (this.backendStates==null) return;
		
		Counter backendCount = (Counter)this.backendStates.get(fullBackendName);
		if (backendCount==null) {
			backendCount = new Counter(0);
			this.backendStates.put(fullBackendName, backendCount);
		}
		
		// increment the counter, up to 12
		if (!isDown && backendCount.getValue()<12) {
			// Example: an abort takes a counter from 4 to 5, the backend turns broken and the
			// active count drops by one. From the cap of 12, eight id 6 events bring it back to 4,
			// and the active count is restored.
			backendCount.increment();
			if (backendCount.getValue()==5) this.backendCount--;
		}
		// otherwise decrement the counter, down to 0
		else { if (backendCount.getValue()>0) {
					// The counter never goes below 0, so extra recovery events on a healthy
					// backend have no effect.
					backendCount.decrement();
					if (backendCount.getValue()==4) this.backendCount++;
				}
		}
	}

	/**
	 * Format the backends full names into a single string for GUI presentation.
	 * @param selection is a non-null domains.
	 */
	private String formatBackendNames(Domain selection) {
		// Example: backends named A and B give "A, B", using their display names in the US locale.
		StringBuffer buffer = new StringBuffer();
		boolean isFirst = true;
		for (Enumeration enum2 = selection.getBackends(); enum2.hasMoreElements();) {
			Domain backend = (Domain)enum2.nextElement();
			if (isFirst) isFirst = false; else buffer.append(", ");
			buffer.append(backend.getDisplayName(Locale.US));
		}
		return buffer.toString();
	}

	/** Set the last ECI search or contextualized search */
    private void setLastSearch(String newSearch) {
        try {
            // Each new search is prepended to the previous text cut to 100 characters, so the text
            // stays bounded. Example: "cats" after "..." gives "cats / ...".
            this.lastSearch = newSearch + " / " + (this.lastSearch.length()>100? this.lastSearch.substring(0, 100) : this.lastSearch);
        } catch (StringIndexOutOfBoundsException ex) {
            this.lastSearch = newSearch;
        }
    }

    public String getActionDescription() {
        // Only valid while the action manager exists, that is, between startServer and
        // clearReferences.
        return this.actionManager.describe();
    }

//-----------

    /** If in GUI mode */
    public static final int GUI_MODE = 0;

    /** If in console mode */
    public static final int CONSOLE_MODE = 1;

    /** If using the performance recorder interface */
    public static final int PERF_MODE = 2;

    /** If executed as a service */
    public static final int SERVICE_MODE = 3;
}

/*
 * Runs a single wrapper backend outside the server. init sets up the wrapper framework and builds
 * the backend's domain. Each search-style call then borrows a wrapper from the shared allocator,
 * builds an account and a query, executes an action and releases the wrapper. Actions call back
 * into found and status, which fill the results, drop count, recovery ratios and event list;
 * executeAction resets these before each run, and they stay readable until the next run. The
 * silent, load trace, recovery and repairing settings are read during init.
 */
package calrevik.adapter.tool;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.serverapi.Allocator;
import calrevik.adapter.serverapi.WDKFactory;
import calrevik.adapter.serverapi.WDKLog;
import calrevik.adapter.serverapi.Wrapper;
import calrevik.adapter.serverapi.WrapperAction;
import calrevik.data.AccountSettings;
import calrevik.data.BackendInfo;
import calrevik.data.BackendInfoFactory;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.DataUtility;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.EditableQuery;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.Query;
import calrevik.data.CalrevikEvent;
import calrevik.storeapi.Account;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;

/**
 * Class that can be used to run wrappers standalone.
 */

public class WrapperRunner {
    /**
     * Shared by every runner in the process. It is created by the first init after start or after
     * shutdown, and shutdown releases and clears it.
     */
    private static Allocator allocator = null;
    private String backendName;
    private String configDir;
    private Properties properties = null;

    /*parameters*/
    private boolean silent = false;
    private boolean loadTrace = false;
    private String constraintValue = null;
    private String constraintField = null;
    private String queryString = null;
    private String login = null;
    private String password = null;
    /**
     * -1 means no stop thread. Any other value starts a WrapperRunnerStopThread for each prepared
     * search, which aborts the search after that many milliseconds.
     */
    private long stopTimeout = -1;
    private String sourceLanguage = null;

    /*output*/
    private Vector results = null;

    /*status*/
    private int drops = 0;
    private String recoveryRatios = "";
    private boolean recoveryOccurred = false;

    /*current action*/
    private WrapperAction currentAction = null;

    /*search variables*/
    private Wrapper wrapper = null;
    private Query query = null;
    private Account account = null;

    /*domain*/
    private Domain domain = null;

    /**
     * Static, yet each constructor resets it to false, so the next init reinitializes the
     * framework with that runner's settings.
     */
    private static boolean wdkInitialized = false;
    private WDKLog log = null;

    private boolean recovery = true;
    private boolean repairing = false;

    /*events*/
    private List events;

    public WrapperRunner() throws Exception {
        backendName = null;
        configDir = null;
        wrapper = null;
        wdkInitialized = false;
    }

    public WrapperRunner(WDKLog log) throws Exception {
        this();
        this.log = log;
    }

    public final void init(String backendName, String configDirectory) throws Exception {
        init(null, backendName, configDirectory);
    }

    public final void init(String backendName, String configDirectory, Properties wrapperSettings)
            throws Exception {
        init(null, backendName, configDirectory, wrapperSettings);
    }

    public final void init(Domain domain, String backendName, String configDirectory)
            throws Exception {
        init(domain, backendName, configDirectory, null);
    }

    /**
     * The framework must be set up before the domain is built, because loadDomain reads the
     * backend configuration from the allocator that initWdk creates.
     */
    public final void init(
            Domain domain,
            String backendName,
            String configDirectory,
            Properties wrapperSettings)
            throws Exception {
        this.backendName = backendName;
        this.configDir = configDirectory;
        this.properties = wrapperSettings;

        /* init wdk.
         * we will keep one allocator as long as shutdown() has not
         * been called.
         */
        initWdk();

        /*create domain from properties ...*/
        if (domain == null) {
            this.domain = createDomain();

        } else {
            /*re-use existing domain.*/
            this.domain = domain;
        }
    }

    /**
     * Requires init first, which provides the allocator and the domain. Mode 2 with no file and no
     * warning stream is the plain search. The returned Vector is the one the wrapper filled
     * through found.
     */
    public final Vector search(String queryString) throws Exception {
        prepareSearch(queryString);

        WrapperAction action =
                new SearchActionImpl(
                        this.query,
                        this.account,
                        this,
                        2,
                        null,
                        null);

        /* run the action, then release the wrapper. */
        executeAction(action);

        return results;
    }

    public final int getDrops() {
        return drops;
    }

    public final String getRecoveryRatios() {
        return recoveryRatios;
    }

    public final boolean hasRecoveryOccured() {
        return recoveryOccurred;
    }

    public final void setLoginAndPwd(String login, String pwd) {
        this.login = login;
        this.password = pwd;
    }

    public final void setCLIRSourceLanguage(String sourceLang) {
        this.sourceLanguage = sourceLang;
    }

    /**
     * Affects every runner: the allocator is shut down and cleared, so the next init creates a new
     * one.
     */
    public static final void shutdown() {
        if (allocator != null) {
            allocator.shutdown();
            allocator = null;
        }
    }

    public final void abort() {
        if (wrapper != null) {
            wrapper.abortCurrentSearch();
        }
    }

    /**
     * Appends each result, in arrival order, to the Vector that executeAction creates before the
     * wrapper runs.
     */
    protected void found(Vector queryResults) {
        Enumeration enumResults = queryResults.elements();
        while (enumResults.hasMoreElements()) {
            results.addElement(enumResults.nextElement());
        }
    }

    /**
     * Type 9 with reason 90 carries the drop count as text; a non-numeric message keeps the
     * previous count. Type 10 with reason 100 carries recovery ratios, joined with " - " across
     * reports, so "a" then "b" gives "a - b". Every status, recognized or not, is also added to
     * the events.
     */
    protected void status(int type, int reason, String message) {
        // drop count report
        if ((type == 9) && (reason == 90)) {
            try {
                drops = Integer.parseInt(message);
            } catch (NumberFormatException e) {
            }
        // recovery statistics
        } else if ((type == 10)
                && (reason == 100)) {

            if (!recoveryOccurred) {
                recoveryRatios = message;
            } else {
                recoveryRatios = recoveryRatios + " - " + message;
            }
            recoveryOccurred = true;
        }

        this.events.add(
                new CalrevikEvent(
                        type,
                        reason,
                        0L,
                        this.backendName /*backendName*/,
                        message));
    }

    protected final WrapperAction getAction() {
        return currentAction;
    }

    /**
     * The framework is initialized only while the flag is false, and the allocator is created only
     * when none exists. The recovery and repairing choices are written as system properties before
     * WDKFactory.init runs.
     */
    private void initWdk() throws Exception {

        /*init wdk.*/
        if (wdkInitialized == false) {
            /* set up localizer */
            ResourceBundle.init(new ServerResourceManagerImpl());
            ResourceBundle.loadBundle("en");

            if (recovery) {
                System.setProperty("jwrap.classifier.recovery", "true");
            } else {
                System.setProperty("jwrap.classifier.recovery", "false");
            }

            if (repairing) {
                System.setProperty("jwrap.repairer.repairingLevel", "1");
            } else {
                System.setProperty("jwrap.repairer.repairingLevel", "0");
            }

            DefaultWDKConfig wdkConfig;
            // Without a log, console output follows the silent setting. With a log, that log goes
            // into the configuration instead.
            if (log == null) {
                wdkConfig =
                        new DefaultWDKConfig(configDir, !silent, !silent, this.properties);
            } else {
                wdkConfig =
                        new DefaultWDKConfig(configDir, this.log, this.properties);
            }

            WDKFactory.init(wdkConfig, this.silent);
            wdkInitialized = true;
        }

        /* get WDKFactory allocator */
        if (allocator == null) {
            // Load tracing is applied only when the allocator is created, so changing it
            // afterwards does not affect the existing allocator.
            allocator = WDKFactory.getAllocator(true);
            allocator.enableLoadTrace(loadTrace);
        }
    }

    public final void setLoadTrace(boolean enableLoadTrace) {
        this.loadTrace = enableLoadTrace;
    }

    public final void setSilent(boolean enableSilent) {
        this.silent = enableSilent;
    }

    public final void setRecovery(boolean enableRecovery) {
        this.recovery = enableRecovery;
    }

    public final void setRepairingLevel(boolean enableRepairing) {
        this.repairing = enableRepairing;
    }

    private Wrapper getWrapper(String wrapperName) throws AdapterConfigException {
        return allocator.get(wrapperName);
    }

    private Account createAccount() throws DataException {
        AccountImpl acc = new AccountImpl("dummyAccountName");
        // Credentials are attached only when both login and password are set. Otherwise the
        // account has no settings and its getBackendCredential returns null.
        if (login != null && password != null) {
            /* add accountSettings */
            AccountSettings accSettings = new AccountSettings();
            acc.setAccountSettings(accSettings);
            accSettings.createBackendSettings(backendName, login, password);
        }
        return acc;
    }

    /**
     * A query string takes precedence over the field constraint, which is used only when both its
     * field and value are set. The cross-language properties are set only for a non-empty source
     * language. Any failure while setting them is ignored, leaving the query without them.
     */
    private Query createQuery(Domain dom) throws DataException {

        EditableQuery query = DataFactory.createQuery(-1L, "test", dom);
        if (queryString != null) {
            DataUtility.buildQueryFromString(query, queryString);
        } else if (constraintField != null && constraintValue != null) {
            query.addConstraint(
                    DataFactory.createConstraint(constraintField, 1, constraintValue));
        }
        try {
            if (sourceLanguage != null && !sourceLanguage.equals("")) {
                query.setOptionalProperty(
                        "IS_MULTILINGUAL_SEARCH_CLIR_PROP",
                        "true");
                query.setOptionalProperty("SOURCE_LANGUAGE_CLIR_PROP", sourceLanguage);
            }
        } catch (Exception ex) {
        }
        return query;
    }

    private Domain createDomain() throws AdapterConfigException {
        return loadDomain(backendName);
    }

    /**
     * Requires prepareSearch to have borrowed the wrapper. Resets all per-run output, then in
     * every case clears the current action and returns the wrapper to the allocator, so a failed
     * run still releases its wrapper.
     */
    private void executeAction(WrapperAction action) throws Exception {
        this.events = new ArrayList();
        // Starts with room for 50 results and grows by 20 when full.
        results = new Vector(50, 20);
        drops = 0;
        recoveryRatios = "";
        recoveryOccurred = false;

        try {
            /*register current action*/

            currentAction = action;

            this.wrapper.execute(action);
        } finally {
            currentAction = null;
            allocator.release(wrapper);
            wrapper = null;
        }
    }

    /**
     * Removes the configurations registered under the two keys. It then takes a fresh default
     * configuration and adds the backend described by the allocator's backend config for this
     * name.
     */
    private Domain loadDomain(String domName) throws AdapterConfigException {
        BackendInfo info;
        Domain domain;
        DomainConfig defaultConf;

        /*
         * Clear any previously registered domain configs.
         */
        DomainConfig.unregisterConfig(0L);
        DomainConfig.unregisterConfig(-4611686018427387904L);

        /*
         * Load the backend configuration and create the
         * dom with it.
         */
        defaultConf = DomainConfig.getConfig(0L);

        BackendConfig backConfig = allocator.getBackendConfig(domName);
        BackendInfoErrorHandlerImpl infoErrorHandler = new BackendInfoErrorHandlerImpl();
        info =
                BackendInfoFactory.loadBackendInfo(
                        backConfig.getProperties(),
                        domName,
                        infoErrorHandler);
        infoErrorHandler.check();

        domain = defaultConf.createNewBackend(domName, info);
        return domain;
    }

    /**
     * Unlike the search calls, this borrows and releases the wrapper itself, and it does not reset
     * results or events. The returned status is the receiver, so its mime type, size, metadata and
     * error code are what the wrapper reported.
     */
    public WrapperRunnerGetStatus get(EmbeddedObjectReference embeddedObject, OutputStream output)
            throws AdapterException, DataException, AdapterConfigException {

        this.wrapper = getWrapper(backendName);

        WrapperRunnerEmbeddedObjectReceiver status =
                new WrapperRunnerEmbeddedObjectReceiver(output);

        GetActionImpl action =
                new GetActionImpl(
                        createAccount(),
                        embeddedObject,
                        status);

        try {
            currentAction = action;
            wrapper.execute(action);
        } finally {
            currentAction = null;
            allocator.release(wrapper);
            wrapper = null;
        }

        return status;
    }

    public final Vector fetch(String queryString, String location) throws Throwable {
        throw new UnsupportedOperationException("Method -fetch is deprecated, use -fetchArchive instead.");
    }

    public final Vector localSearch(String queryString, String location) throws Throwable {
        throw new UnsupportedOperationException("Method -local is deprecated, use -localArchive instead.");
    }

    /**
     * Stores the query string for createQuery, borrows a wrapper, and builds a new account and
     * query from the current login, password and domain. The stop thread starts here, before the
     * action runs, so its timeout counts from this point.
     */
    private void prepareSearch(String queryStr) throws DataException, AdapterConfigException {
        queryString = queryStr;
        this.wrapper = getWrapper(backendName);

        this.account = this.createAccount();
        this.query = this.createQuery(this.domain);

        if (this.stopTimeout != -1) {
            new WrapperRunnerStopThread(this.wrapper, this.stopTimeout, this).start();
        }
    }

    public final void setTimeBeforeStop(long time) {
        this.stopTimeout = time;
    }

    public final Vector fetchArchive(String queryString, String location) throws Exception {
        this.prepareSearch(queryString);

        // Mode 0, with the location as the file and System.out for warnings.
        WrapperAction action =
                new SearchActionImpl(
                        this.query,
                        this.account,
                        this,
                        0,
                        new File(location),
                        System.out);

        /* run the action, then release the wrapper. */
        executeAction(action);

        return results;
    }

    public final Vector searchLocalArchive(String queryString, String location) throws Exception {
        this.prepareSearch(queryString);

        // Mode 1, with the location as the file and System.out for warnings.
        WrapperAction action =
                new SearchActionImpl(
                        this.query,
                        this.account,
                        this,
                        1,
                        new File(location),
                        System.out);

        /* run the action, then release the wrapper. */
        executeAction(action);

        return results;
    }

    public final BackendInfo getBackendInfo() throws DataException {
        if (domain != null) {
            return domain.getBackendInfo();
        }
        return null;
    }

    public final Vector getLastSearchResults(){
        return this.results;
    }

    /**
     * The event list is created by executeAction, so this needs a completed search, fetchArchive
     * or searchLocalArchive first.
     */
    public final Iterator getLastEvents(){
        return this.events.iterator();
    }

    /**
     * Requires init to have created the allocator, and throws again after shutdown.
     */
    protected final ClassLoader getWrapperLoader() throws Exception{
        if (allocator == null){
            throw new Exception("The wrapper has not been initialized yet.");
        }
        return allocator.getWrapperLoader();
    }
}

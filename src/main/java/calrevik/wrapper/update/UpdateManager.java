package calrevik.wrapper.update;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import calrevik.adapter.definition.AdapterBundleConfig;
import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.serverapi.Allocator;
import calrevik.adapter.serverapi.WDKException;
import calrevik.adapter.serverapi.WDKFactory;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.server.TrimmerLog;
import calrevik.server.security.PermissionException;
import calrevik.util.ConfigException;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;

/**
 * The wrapper update manager which can start, stop and collect information
 * about wrapper updates. The update tasks are created by the task factory
 * given at construction time.
 */

public class UpdateManager implements Runnable {

    /**
     * Debug flag.
     */

    static public final boolean verbose = false;

    /**
     * The factory used to create concrete update tasks.
     */

    private UpdateTaskFactory taskFactory;

    /**
     * Flag indicating if this updater is enabled to write errors in the log.
     */

    private boolean logEnabled;

    /**
     * Reference of the listener to use to report backend update status. The
     * first element of the pair is the backend name and the second element
     * of it is the current backend update status.
     */

    private PairListener listener = null;

    /**
     * Reference of object receiving contextual messages about the wrapper
     * updating process.
     */

    private StringListener messageSink = null;

    /**
     * Reference of the option to use while waiting for the reply from a Web
     * server.
     */

    private ValueHolder settings = null;

    /**
     * The URL of the repository from where all wrapper updates are performed.
     */

    private String updateUrl;

    /**
     * The backend repository used by this manager, initialized at
     * construction time.
     */

    private Allocator allocator;

    /**
     * The root of the backends repository managed by this manager, initialized
     * at construction time.
     */

    private Domain rootDomain;

    /**
     * Flag indicating that the update activity has been stopped by a call to
     * stop()?
     */

    private boolean stopped = false;

    /**
     * The list of backend names for which the wrapper can be updated.
     */

    private String backendNames[] = null;

    /**
     * List of update tasks actually spawned.
     */

    private Vector tasks = new Vector();

    /**
     * Creates a new wrapper update manager according to the specified
     * configuration file path, with error logging enabled.
     */

    public UpdateManager(String configPath, UpdateTaskFactory taskFactory, StringListener messageSink, ValueHolder settings) throws ConfigException, PermissionException, AdapterException, WDKException {
	this(configPath, taskFactory, true, messageSink, settings);
    }

    /**
     * Creates a new wrapper update manager according to the specified
     * configuration file path. If logging is enabled, the trimmer log is
     * initialized when needed.
     */

    public UpdateManager(String configPath, UpdateTaskFactory taskFactory, boolean logEnabled, StringListener messageSink, ValueHolder settings) throws ConfigException, PermissionException, AdapterException, WDKException {
	this.taskFactory = taskFactory;
	this.logEnabled = logEnabled;
	this.messageSink = messageSink;
	this.settings = settings;
	// Constructed only for its side effects; the instance is not kept.
	new ServerConfig(configPath, false, false);
	updateUrl = ServerConfig.getDefaultWrapperUpdateURL();
	allocator = WDKFactory.getAllocator(true);
	rootDomain = DomainConfig.getConfig(0L).getRootDomain();
	// A log already initialized elsewhere is reused rather than replaced.
	if (this.logEnabled && !TrimmerLog.isInitialized())
	    new TrimmerLog(); // auto-registrer
    }

    /**
     * Collect informations about the update sources of the backends of the
     * repository served by this update manager. Backends whose configuration
     * or update URL is invalid are reported to the message sink. Returns an
     * empty array if no source was found.
     */

    public UpdateSource[] collectSources() {
	Vector vector = new Vector();
	Vector missingBackendNames = new Vector();
	Vector invalidUrls = new Vector();
	// A zero-length typed array, so toArray() yields UpdateSource[] and an empty result is an
	// empty array, never null.
	UpdateSource array[] = new UpdateSource[0];
	// One profile serves every backend; the reset() at each iteration keeps the previous backend's
	// values out.
	UpdateProfile profile = new UpdateProfile(updateUrl);
	for (Enumeration backendEnum = rootDomain.getBackends(); backendEnum.hasMoreElements();) {
	    Domain domain = (Domain)backendEnum.nextElement();
	    try {
		BackendConfig backendConfig = allocator.getNonFilteredBackendConfig(domain.getName());
		AdapterBundleConfig bundleConfig = backendConfig.getBundle();
		Date date;
		String bundleFileName;
		String backendName = backendConfig.getBackendName();
		profile.reset();
		// An enabled explicit backend keeps its own profile; otherwise, and for an implicit
		// backend, the bundle profile below replaces it.
		if (backendConfig.isExplicitBackend()) {
		    profile.setBundleName(backendName);
		    profile.setSupportsUpdate(backendConfig.getBackendProperty("supportsUpdate"));
		    profile.setUpdateUrl(backendConfig.getBackendProperty("updateURL"));
		    profile.applyDefaults();
		}
		if (!profile.isEnabled()) {
		    bundleFileName = profile.bundleNameOf(backendConfig);
		    profile.setBundleName(bundleFileName);
		    profile.setSupportsUpdate(bundleConfig.getProperty("supportsUpdate"));
		    profile.setUpdateUrl(bundleConfig.getProperty("updateURL"));
		    profile.applyDefaults();
		}
		// The date stays null for an implicit backend, so the bundle date is then used alone.
		date = null;
		if (backendConfig.isExplicitBackend()) {
		    date = new Date(backendConfig.getBackendFile().lastModified());
		}
		Date date2 = new Date(bundleConfig.getBundleFile().lastModified());
		// Keeps the later of the two dates: a backend file modified after its bundle gives the
		// backend's date.
		if (date != null && date.compareTo(date2) > 0)
		    profile.setDate(date);
		else
		    profile.setDate(date2);
		// The URL is parsed last, so a malformed one drops the whole backend and is reported with
		// the URL that failed.
		vector.add(new UpdateSource(backendName, profile.getDate(), profile.isEnabled(), new URL(profile.getUpdateUrl())));
	    } catch (AdapterConfigException exc) {
		// Only the domain name is known here, since the backend config could not be read.
		missingBackendNames.add(domain.getName());
	    } catch (MalformedURLException exc2) {
		invalidUrls.add(profile.getUpdateUrl() + " (" + domain.getName() + ")");
	    }
	}
	reportProblems(missingBackendNames, invalidUrls);
	return (UpdateSource[])vector.toArray(array);
    }

    /**
     * Configure this wrapper update manager: sets the list of backend names for
     * which the wrapper must be updated and the listener for status of them.
     */

    public void configure(String backendNames[], PairListener listener) {
	this.backendNames = backendNames;
	this.listener = listener;
    }

    /**
     * Start the wrapper update manager. The backends are processed by groups
     * of at most ten, each group by one task run in the current thread, until
     * all backends are processed or the stop() method is called.
     */

    public void run() {
	Vector currentBackendNames = new Vector();
	Vector currentBackendConfigs = new Vector();
	// Both are reset so a stop() from an earlier run does not block this one and old tasks are not
	// cancelled again.
	stopped = false;
	tasks = new Vector();
	int i = 0;
	// Precondition: configure() has set backendNames; it is read without a null check.
	while (i < backendNames.length) {
	    currentBackendNames.clear();
	    currentBackendConfigs.clear();
	    // Fills a group of at most ten; i advances across groups and the break ends the group at
	    // the last name.
	    for (int count = 0; count < 10 && !stopped; count++) {
		String backendName = backendNames[i];
		try {
		    BackendConfig backendConfig = allocator.getNonFilteredBackendConfig(backendName);
		    currentBackendNames.add(backendName);
		    currentBackendConfigs.add(backendConfig);
		} catch (AdapterConfigException exc) {
    	            // A backend whose config cannot be read is reported as WRONG_NAME on its
    	            // backend side at once and never reaches a task.
    	            UpdateStatus status = new UpdateStatus(backendName, null);
                    status.raiseStatus(true, UpdateStatus.WRONG_NAME);
		    if (listener != null) {
  	                listener.handlePair(backendName, status);
		    }
		}
		i++;
		if (i >= backendNames.length)
		    break;
	    }
	    // A group where every name failed creates no task.
	    if (currentBackendNames.size() > 0) {
		String updatedBackendNames[] = (String[])currentBackendNames.toArray(new String[0]);
		BackendConfig updatedBackendConfigs[] = (BackendConfig[])currentBackendConfigs.toArray(new BackendConfig[0]);
		UpdateTask task = taskFactory.createTask(updatedBackendNames, updatedBackendConfigs, logEnabled, updateUrl, listener, this, settings);
		// The task is listed before it runs so stop() can cancel it; it removes itself through
		// removeTask() when it completes.
		tasks.add(task);
		task.run(); // just a split sequencial call, not really a thread...
	    }
	    // Checked after each group, so stop() ends the run at a group boundary while the running
	    // task stops between backends.
	    if (stopped)
		return;
	}
    }

    /**
     * Stops this wrapper update manager.
     */

    public void stop() {
	Enumeration enumeration = tasks.elements();
	stopped = true;
	while (enumeration.hasMoreElements()) {
	    UpdateTask task = (UpdateTask)enumeration.nextElement();
	    task.cancel();
	}
    }

    /**
     * Remove the update task; this method is called back by the update task
     * when it has processed all its backends.
     */

    public void removeTask(UpdateTask task) {
	tasks.remove(task);
    }

    /**
     * Summarize and report update problems in the specified vectors: in a
     * first time the vector of backend names missing on the repository, in a
     * second time the vector of non-valid URLs.
     */

    private void reportProblems(Vector missingBackendNames, Vector invalidUrls) {
	StringBuffer buffer = new StringBuffer();
	int missCount = missingBackendNames.size();
	int invalidCount = invalidUrls.size();
	// Nothing is built or sent when there is no sink or nothing to report.
	if (messageSink == null || (missCount <= 0 && invalidCount <= 0))
	    return;
	// Example: the missing-wrapper header and one name per line, then the invalid-URL header and
	// lines such as "bad:url (sales)".
	if (missCount > 0) {
	    buffer.append(ResourceBundle.getMessage("WrapperUpdateMgr.NoWrapperLoaded")); //$NON-NLS-1$
	    for (int i = 0; i < missCount; i++)
		buffer.append("\n" + missingBackendNames.elementAt(i));
	}
	if (invalidCount > 0) {
	    if (buffer.length() > 0)
	        buffer.append('\n');
	    buffer.append(ResourceBundle.getMessage("WrapperUpdateMgr.URLInvalid")); //$NON-NLS-1$
	    for (int i = 0; i < invalidCount; i++) {
		buffer.append("\n" + invalidUrls.elementAt(i));
	    }
	}
	messageSink.handleString(buffer.toString());
    }
}

package calrevik.wrapper.update;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import calrevik.adapter.definition.AdapterBundleConfig;
import calrevik.adapter.definition.BackendConfig;

/**
 * Wrapper update task for a list of potential backend candidates to update.  This is the default
 * update task used by the update manager.
 */

public class BackendUpdateTask implements UpdateTask {

    /**
     * The updater shared by all tasks, so that the statuses of already
     * processed files and the unreachable URLs are cached across tasks.
     */

    private static WrapperUpdater updater = new WrapperUpdater();

    /**
     * Flag indicating if this task must be cancelled or not.
     */

    private boolean cancelled = false;

    /**
     * Reference of the listener to use to report backend update status. The
     * first element of the pair is the backend name and the second element
     * of it is the current backend update status.
     */

    private PairListener listener;

    /**
     * The parent manager of this update task.
     */

    private UpdateManager manager;

    /**
     * The option to use while waiting for the reply from a Web server.
     */

    private ValueHolder settings;

    /**
     * The base URL used to build default update URLs.
     */

    private String baseDir;

    /**
     * The names of backends to explore.
     */

    private String backendNames[];

    /**
     * The configurations of backends to explore. There exists a one to
     * one mapping between names and configuration.
     */

    private BackendConfig configs[];

    /**
     * The current updated backend file (if any).
     */

    private File backendFile;

    /**
     * The current updated bundle file.
     */

    private File bundleFile;

    /**
     * Contains the absolute path (without name) of backendFile or bundleFile.
     */

    private String parentDir;

    /**
     * Creates a new backend update process that must be launched after.
     */

    public BackendUpdateTask(String backendNames[], BackendConfig configs[], boolean enableErrorLog, String baseDir, PairListener listener, UpdateManager manager, ValueHolder settings) {
	this.backendNames = backendNames;
	this.configs = configs;
	this.baseDir = baseDir;
	this.listener = listener;
	this.manager = manager;
	this.settings = settings;
	// The updater is static, so this flag applies to every task, and the task built last decides
	// it for all of them.
	updater.setLogEnabled(enableErrorLog);
    }

    /**
     * Updates each backend and reports its status to the listener. When all
     * backends are processed, the task is removed from its manager.
     */

    public void run() {
	int index;
	// Cancellation is checked only between backends; a backend already in progress is finished and
	// reported first.
	for (index = 0; index < backendNames.length && !cancelled; ++index) {
	    String backendName = backendNames[index];
	    // configs[index] must belong to backendNames[index]; the two arrays are walked in step.
	    UpdateStatus status = updateBackend(configs[index]);
	    if (listener != null) {
		listener.handlePair(backendName, status);
	    }
	}
	// The task leaves its manager only when every backend was processed; a task stopped early
	// stays in the manager's list.
	if (index >= backendNames.length)
	    manager.removeTask(this);
    }

    /**
     * Tells to this task to stop.
     */

    public void cancel() {
	cancelled = true;
    }

    /**
     * Updates the considered backend according to its configuration.
     */

    private UpdateStatus updateBackend(BackendConfig config) {
	Vector requests = new Vector();
	// All requests and NO_SUPPORT statuses are gathered first, so the backend and bundle requests
	// share one status holder.
	UpdateStatus status = checkBackend(config, requests);
	Enumeration requestEnum = requests.elements();
	while (requestEnum.hasMoreElements()) {
	    UpdateRequest request = (UpdateRequest)requestEnum.nextElement();
	    // Statuses on the holder only rise, so the returned status is the worst outcome seen
	    // across both requests.
	    updater.update(request, status, settings);
	}
	return status;
    }

    /**
     * Collects informations about update sources for the specified backend
     * configuration.
     */

    private UpdateStatus checkBackend(BackendConfig config, Vector requests) {
	boolean explicitBackend = config.isExplicitBackend();
	AdapterBundleConfig bundle = config.getBundle();
	// One profile serves the backend and then the bundle, hence the reset() between them.
	UpdateProfile profile = new UpdateProfile(baseDir);
	String backendFileName;
	if (explicitBackend) {
	    // These fields are overwritten for each backend; parentDir must be set before each
	    // addFileTask() call, which reads it.
	    backendFile = config.getBackendFile().getAbsoluteFile();
	    backendFileName = backendFile.getName();
	} else {
	    backendFile = null;
	    backendFileName = null;
	}
	bundleFile = bundle.getBundleFile().getAbsoluteFile();
	String bundleFileName = bundleFile.getName();
	UpdateStatus status = new UpdateStatus(backendFileName, bundleFileName);
	String backendUpdateUrl;
	boolean invalidBundleUpdateUrl = false;
	if (explicitBackend) {
	    parentDir = backendFile.getParent();
	    profile.setBundleName(config.getBackendName());
	    profile.setSupportsUpdate(config.getBackendProperty("supportsUpdate"));
	    backendUpdateUrl = config.getBackendProperty("updateURL");
	    // a backend URL naming a single file disables the bundle update
	    if (backendUpdateUrl != null && !backendUpdateUrl.endsWith("/"))
		invalidBundleUpdateUrl = true;
	    profile.setUpdateUrl(backendUpdateUrl);
	    profile.setDate(new Date(backendFile.lastModified()));
	    profile.applyDefaults();
	    addFileTask(true, profile, requests, status); // backend update instruction
	    // Clears the backend URL, flag and date so none of them carry over into the bundle
	    // profile.
	    profile.reset();
	}
	parentDir = bundleFile.getParent();
	profile.setBundleName(profile.bundleNameOf(config));
	// "no" makes applyDefaults() disable the bundle, so addFileTask() raises NO_SUPPORT for it
	// instead of queuing a request.
	profile.setSupportsUpdate(invalidBundleUpdateUrl ? "no" : bundle.getProperty("supportsUpdate"));
	profile.setUpdateUrl(bundle.getProperty("updateURL"));
	profile.setDate(new Date(bundleFile.lastModified()));
	profile.applyDefaults();
	addFileTask(false, profile, requests, status); // bundle update instruction
	return status;
    }

    /**
     * Add a pending file update request built from the specified profile to
     * the specified vector of requests, or raise the no-support status.
     */

    private void addFileTask(boolean backend, UpdateProfile profile, Vector requests, UpdateStatus status) {
	URL updateUrl = null;
	// A disabled profile and an unparsable URL both end as NO_SUPPORT, and neither queues a
	// request.
	if (profile.isEnabled()) {
	    try {
		// After applyDefaults() the URL is never null, but a default built from a base that is not
		// an absolute URL still fails here.
		updateUrl = new URL(profile.getUpdateUrl());
		requests.add(new UpdateRequest(parentDir, backend, profile.getDate(), updateUrl));
	    }
	    catch (MalformedURLException exc) {
		status.raiseStatus(backend, UpdateStatus.NO_SUPPORT);
	    }
	} else {
	    status.raiseStatus(backend, UpdateStatus.NO_SUPPORT);
	}
    }
}

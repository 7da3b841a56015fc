package calrevik.wrapper.update;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import calrevik.server.TrimmerLog;
import calrevik.util.DateConverter;

/**
 * Updates a single wrapper backend or bundle file according to an update
 * request (UpdateRequest instance). This class is not thread-safe. A single
 * instance can be used for several successive update requests; it caches the
 * status of the files already processed and the URLs that could not be
 * reached.
 *
 * When the update URL ends with '/', an index file named after the file to
 * update is downloaded from it: its first line is the date of the remote
 * version and the other lines are the names of the files to download.
 * Otherwise the URL is that of the single file to download.
 */

class WrapperUpdater {

    /**
     * Suffix at end of bundle index name.
     */

    public static final String bundleIndexSuffix = "-bundle-index.txt";

    /**
     * Backend index name suffix.
     */

    public static final String backendIndexSuffix = "-backend-index.txt";

    /**
     * Character sequence at beginning of a comment line.
     */

    public static final String commentPrefix = "#";

    /**
     * Flag indicating if this updater is enabled to write errors in the log.
     */

    private boolean logEnabled = true;

    /**
     * List of all URLs that could not be accessed, to avoid to try them
     * several times.
     */

    private HashSet failedUrls = new HashSet();

    /**
     * Status of previously checked backends or bundles to avoid to repeat
     * several times the same download.
     */

    private Hashtable statusByUrl = new Hashtable();

    /**
     * The source of this update.
     */

    private UpdateRequest source = null;

    /**
     * Reference of the option to use while waiting for the reply from a Web
     * server.
     */

    private ValueHolder options = null;

    /**
     * The object to use to report current update status.
     */

    private UpdateStatus status = null;

    /**
     * Flag indicating if the file to update is a backend.
     */

    private boolean backend = false;

    /**
     * Name of backend or bundle to update.
     */

    private String fileName;

    /**
     * Directory to use for update.
     */

    private String updateDir = null;

    /**
     * The update URL from where the bundle/index is to be downloaded.
     */

    private String updateUrl = null;

    /**
     * The current status entry to use in the caching status table.
     */

    private String urlKey = null;

    /**
     * Update the wrapper bundle/backend file according to the specified
     * request and report the update status into the specified status
     * instance.
     */

    public void update(UpdateRequest source, UpdateStatus status, ValueHolder options) {
	this.source = source;
	this.status = status;
	this.options = options;
	backend = source.isBackend();
	fileName = backend ? status.getBackendName() : status.getBundleFileName();
	updateDir = source.getDir();
	updateUrl = source.getUrl().toString();
	// The key joins directory, file name and URL, so the same file reached again through the same
	// URL is processed once.
	urlKey = updateDir + fileName + updateUrl;
	// Checked before any network access.
	if (hasCachedStatus())
	    return;
	// A trailing '/' selects index mode; any other URL names the one file to download.
	boolean useBundleIndex = updateUrl.endsWith("/");
	Vector filesToUpdate = new Vector();
	boolean collected;
    if (useBundleIndex) {
            collected = downloadIndex(filesToUpdate);
        } else {
            collected = collectBundleFile(filesToUpdate);
        }
    // An index whose date is not later than the local one returns false, so no file is touched. A
    // newer index with no file lines still records NEW_VERSION and downloads nothing.
    if (collected) {
            Vector backupFiles = new Vector();
            // Existing files are renamed away first so they can be put back if any download fails.
            if (!backupFiles(filesToUpdate, backupFiles)) {
                recordStatus(UpdateStatus.CANNOT_WRITE);
                return; // error already raised in backupFiles()
            } else {
                downloadFiles(useBundleIndex, filesToUpdate, backupFiles);
                // When restoreFiles() completes it empties backupFiles, so after a restored
                // failure this deletes nothing; after success it deletes the old versions.
                deleteFiles(backupFiles);
            }
    }
    }

    /**
     * Did this updater already met the file to update, searching in the
     * status caching table? Returns true to indicate a previous update on that
     * file.
     */

    private boolean hasCachedStatus() {
	Integer value = (Integer)statusByUrl.get(urlKey);
	boolean found = (value != null);
	if (found) {
	    int status = value.intValue();
	    // A cached NEW_VERSION means the earlier request already replaced the file with no later
	    // failure recorded, so the file is now current.
	    if (status == UpdateStatus.NEW_VERSION)
		status = UpdateStatus.NO_NEW_VERSION;
	    this.status.raiseStatus(backend, status);
	}
	return found;
    }

    /**
     * Download the index file containing the list of files to update in the
     * bundle, in memory, at the specified URL (first it is downloaded, then
     * parsed). The list is returned in the specified Vector object.
     * The first line of the index (date of bundle) is taken into account
     * and if it is not later than the stored date, the downloaded list of
     * files is empty. The stored date is from the backend file if a backend
     * is to update, else from the bundle file.<br>
     * This function returns true if successful.
     */

    private boolean downloadIndex(Vector filesToUpdate) {
	StringBuffer builder = new StringBuffer(updateUrl);
	int extPos = fileName.indexOf('.');
	String prefix = (extPos == -1) ? fileName : fileName.substring(0, extPos);
	InputStream stream = null;
	builder.append(prefix + (backend ? backendIndexSuffix : bundleIndexSuffix));
	String indexUrlText = builder.toString();
	URL indexUrl;
	try {
	    indexUrl = new URL(indexUrlText);
	} catch (MalformedURLException exc) {
	    notifyError("Malformed URL: " + indexUrlText + " " + exc.getMessage());
	    recordStatus(UpdateStatus.NO_SUPPORT);
	    return false;
	}
	// getFile() keeps any query string with the path. A null response means fetch() logged the
	// error now or the URL failed earlier.
	HTTPResponse response = fetch(indexUrl.getHost(), indexUrl.getPort(), indexUrl.getFile());
	if (response == null) {
	    recordStatus(UpdateStatus.UNREACHABLE);
	    return false;
	}
	try {
	    stream = response.getInputStream();
	    // parseIndex() records its own statuses, including NO_NEW_VERSION when nothing is newer.
	    return parseIndex(stream, filesToUpdate);
	} catch (java.io.IOException exc) {
	    logError("Error while downloading: " + exc.toString());
	    recordStatus(UpdateStatus.UNREACHABLE);
	    return false;
	} catch (ModuleException exc) {
	    logError("Error while downloading: " + exc.getMessage());
	    recordStatus(UpdateStatus.UNREACHABLE);
	    return false;
	} finally {
	    // A return in finally replaces any value returned above, so a close failure turns even a
	    // parsed index into false.
	    if (stream != null) {
		try {
		   stream.close();
		} catch (java.io.IOException exc) {
	            logError("Error while downloading: " + exc.toString());
	            recordStatus(UpdateStatus.UNREACHABLE);
		    return false;
		}
	    }
	}
    }

    /**
     * Collect the name of the file to update from the URL: the last part of
     * the URL path is added to the list. Returns true if the action has
     * succeeded. This function can only be called when the URL is known to be
     * that of a file.
     */

    private boolean collectBundleFile(Vector filesToUpdate) {
	// The file name is the last URL path segment. No date check is made, so a single-file URL
	// always counts as a new version.
	int pathPos = updateUrl.lastIndexOf('/');
	if (pathPos == -1) {
	    notifyError("Incomplete URL: " + updateUrl + " is not the URL of a file to update");
	    recordStatus(UpdateStatus.NO_SUPPORT);
	    return false;
	}
	filesToUpdate.add(updateUrl.substring(pathPos + 1));
	recordStatus(UpdateStatus.NEW_VERSION);
	return true;
    }

    /**
     * Download all files in the specified list into the update directory.
     * Each downloaded file replaces the old one (if any) having the same
     * name.<br>
     * If any error occurred, then tries to restore the existing files before
     * their modification.
     */

    private void downloadFiles(boolean useBundleIndex, Vector filesToUpdate, Vector backupFiles) {
	Enumeration enumeration = filesToUpdate.elements();
	while (enumeration.hasMoreElements()) {
	    String fileName = (String)enumeration.nextElement();
	    // In index mode each name is appended to the directory URL; in single-file mode there is
	    // one name and the URL is used as is.
	    String urlText = useBundleIndex ? updateUrl + fileName : updateUrl;
	    URL fileUrl;
	    try {
	        fileUrl = new URL(urlText);
	    } catch (MalformedURLException exc) {
	        notifyError("Malformed URL: " + urlText + " " + exc.getMessage());
	        // The first failure ends the loop and puts every backed up file back, including those
	        // this loop already replaced.
	        restoreFiles(filesToUpdate, backupFiles, UpdateStatus.INVALID_REMOTE);
	        return;
	    }
	    HTTPResponse response = fetch(fileUrl.getHost(), fileUrl.getPort(), fileUrl.getFile());
	    if (response == null) {
	        restoreFiles(filesToUpdate, backupFiles, UpdateStatus.UNREACHABLE);
	        return;
	    }
	    // The old file was renamed away by backupFiles(), so this creates a fresh file.
	    String localFileName = updateDir + '/' + fileName;
	    FileOutputStream outputStream = null;
	    try {
		outputStream = new FileOutputStream(localFileName);
		// getData() holds the whole body in memory before it is written.
		outputStream.write(response.getData());
	    } catch (java.io.FileNotFoundException exc) {
		logError("Error while writting " + localFileName + ": " + exc.getMessage());
	        restoreFiles(filesToUpdate, backupFiles, UpdateStatus.CANNOT_WRITE);
		return;
	    } catch (java.lang.SecurityException exc) {
		logError("Error while writting " + localFileName + ": " + exc.getMessage());
	        restoreFiles(filesToUpdate, backupFiles, UpdateStatus.CANNOT_WRITE);
		return;
	    } catch (ModuleException exc) {
		logError("Error while downloading: " + exc.getMessage());
		restoreFiles(filesToUpdate, backupFiles, UpdateStatus.UNREACHABLE);
		return;
	    } catch (java.io.IOException exc) {
		logError("Error while writting " + localFileName + ": " + exc.getMessage());
	        restoreFiles(filesToUpdate, backupFiles, UpdateStatus.CANNOT_WRITE);
		return;
	    } finally {
		if (outputStream != null) {
		    try {
	    	        outputStream.close();
		    } catch (java.io.IOException exc) {
			logError("Error while writting " + localFileName + ": " + exc.getMessage());
	    		restoreFiles(filesToUpdate, backupFiles, UpdateStatus.CANNOT_WRITE);
			return;
		    }
		}
	    }
	}
    }

    /**
     * Remove the backup files in the specified vector.
     */

    private void deleteFiles(Vector backupFiles) {
	Enumeration enumeration = backupFiles.elements();
	while (enumeration.hasMoreElements()) {
	    String fileName = (String)enumeration.nextElement();
	    File file;
	    file = new File(fileName);
	    file.delete();
	}
    }

    /**
     * Record and signal the specified update status basing on that this
     * updater is for a backend or for a bundle. Put also the contextual
     * status in the caching table to avoid to repeat several times the same
     * update action.
     */

    private void recordStatus(int status) {
	this.status.raiseStatus(backend, status);
	// The cache keeps the holder's highest status for this side, not just the one given, so
	// hasCachedStatus() replays the worst outcome.
	int recordedStatus = backend ? this.status.getLocalStatus() : this.status.getRemoteStatus();
	statusByUrl.put(urlKey, new Integer(recordedStatus));
    }

    /**
     * Parse the content of the specified InputStream as an index, and returns
     * the list of file names in the specified Vector (that is cleared before
     * use). Ignore comments (lines starting with #), empty lines, and use
     * the first not empty line as the creation date for the bundle indexed.
     */

    private boolean parseIndex(InputStream stream, Vector filesToUpdate) {
	// This is the backend file date for a backend request and the bundle file date otherwise.
	Date bundleDate = source.getDate();
	// Decoded with the platform default charset.
	BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	String line;
	int i = 0;
	filesToUpdate.clear();
	try {
	    line = reader.readLine();
	    while (line != null) {
	        // Only a '#' in the first column marks a comment; lines are not trimmed, so a line of
	        // spaces counts as content.
	        if (line.length() > 0 && !line.startsWith(commentPrefix)) {
		    switch (i++) {
			case 0:
			    Date updateBundleDate = new DateConverter().parseCalrevikDate(line);
			    if (updateBundleDate == null) {
				logError("Error while downloading: the date of the remote index could not be parsed");
				recordStatus(UpdateStatus.INVALID_REMOTE);
				// Every failure path clears the list so a partial list is never used.
				filesToUpdate.clear();
				return false;
			    }
			    // The remote date must be strictly later; an equal date means no new version and
			    // nothing is downloaded.
			    if (updateBundleDate.compareTo(bundleDate) > 0)
				recordStatus(UpdateStatus.NEW_VERSION);
			    else {
				recordStatus(UpdateStatus.NO_NEW_VERSION);
				filesToUpdate.clear();
				return false;
			    }
			    break;
			default:
			    // Names containing '/' or '\\', or equal to "..", are rejected so no listed name
			    // points outside the update directory; one bad name rejects the whole index.
			    if (line.indexOf('/') != -1 || line.indexOf('\\') != -1 || line.equals("..")) {
				logError("Error while downloading: invalid file name in the remote index: " + line);
				recordStatus(UpdateStatus.INVALID_REMOTE);
				filesToUpdate.clear();
				return false;
			    }
			    filesToUpdate.add(line);
			    break;
		    }
		}
	        line = reader.readLine();
	    }
	    return true;
	} catch (java.io.IOException exc) {
	    logError("Error while downloading: " + exc.getMessage());
	    recordStatus(UpdateStatus.UNREACHABLE);
	    filesToUpdate.clear();
	    return false;
	}
    }

    /**
     * Backup all existing files in the specified list by renaming them to
     * temporary files in the update directory. The backup file names (or an
     * empty string for a file that does not exist) are added to the specified
     * backup files vector.<br>
     * Returns true if the operation succeeded. If an error occured, the other
     * backup files are restored to their original names.
     */

    private boolean backupFiles(Vector filesToUpdate, Vector backupFiles) {
	Enumeration enumeration = filesToUpdate.elements();
	backupFiles.clear();
	while (enumeration.hasMoreElements()) {
	    String fileName = updateDir + '/' + ((String)enumeration.nextElement());
	    File file = new File(fileName);
	    File backupFile;
	    try {
		if (file.exists()) {
	    	    // createTempFile() reserves a unique "sav" name in the update directory; the empty
	    	    // file is deleted so the rename can take that name.
	    	    backupFile = File.createTempFile("sav", null, new File(updateDir));
		    backupFile.delete();
		    file.renameTo(backupFile);
		    backupFiles.add(backupFile.getAbsolutePath());
		} else
		    backupFiles.add("");
	    } catch (java.io.IOException exc) {
		logError("Error while renaming " + fileName + ": " + exc.getMessage());
		// Only the entries collected so far are restored, since restoreFiles() walks backupFiles.
		restoreFiles(filesToUpdate, backupFiles, UpdateStatus.CANNOT_WRITE);
		return false;
	    } catch (java.lang.SecurityException exc) {
		logError("Error while renaming " + fileName + ": " + exc.getMessage());
		restoreFiles(filesToUpdate, backupFiles, UpdateStatus.CANNOT_WRITE);
		return false;
	    }
	}
	return true;
    }

    /**
     * Restore backup files according to the specified update status and clears
     * the specified backup files list. Returns true if the restoration has
     * succeeded.
     */

    private boolean restoreFiles(Vector filesToUpdate, Vector backupFiles, int status) {
	Enumeration filesToUpdateEnum = filesToUpdate.elements();
	Enumeration backupFilesEnum = backupFiles.elements();
	// Recorded first, so the status is set even when a rename below fails.
	recordStatus(status);
	while (backupFilesEnum.hasMoreElements()) {
	    String sourceFileName = (String)backupFilesEnum.nextElement();
	    String destFileName = updateDir + '/' + ((String)filesToUpdateEnum.nextElement());
	    if (sourceFileName.length() == 0)
		continue;
	    try {
		File sourceFile = new File(sourceFileName);
		File destFile = new File(destFileName);
		// The destination is deleted first because File.renameTo() may not replace an existing
		// file on every platform.
		destFile.delete();
		sourceFile.renameTo(destFile);
	    } catch (java.lang.SecurityException exc) {
		logError("Error while renaming " + sourceFileName + " to " + destFileName + ": " + exc.getMessage() + "\n" + "WARNING: INCOHERENT WRAPPER FILES !");
		// backupFiles is left uncleared on this path.
		return false;
	    }
	}
	backupFiles.clear();
	return true;
    }

    /**
     * Fetch a file located at the specified host and path. Returns the reply
     * or null to indicate a fetch error.
     */

    private HTTPResponse fetch(String host, int port, String path) {
	HTTPResponse response = null;
	boolean unreachable = false;
	String errorMsg = null;
	// Keyed on host and path; once a URL fails, this updater returns null for it without any
	// further request.
	if (failedUrls.contains('[' + host + path + ']'))
	    return null;
	HTTPConnection connection = (port == -1) ? new HTTPConnection(host) : new HTTPConnection(host, port);
	// options supplies the timeout for each connection.
	connection.setTimeout(options.getValue());
	try {
	    response = connection.Get(path);
	} catch (java.lang.Exception exc) {
	    // Only interrupted or timed-out I/O and a missing route allow the direct retry below; any
	    // other exception fails the fetch.
	    if  (exc instanceof java.io.InterruptedIOException || exc instanceof NoRouteToHostException)
		unreachable = true;
	    else
		errorMsg = exc.getMessage();
	}
	try {
	    // Any status of 300 or more counts as a failure.
	    if (unreachable || (response != null && response.getStatusCode() >= 300)) {
		String proxyName = connection.getProxyHost();
		// When a proxy is configured, the request is retried once without it.
		if (proxyName != null && !proxyName.equals("")) {
		    HTTPConnection noProxyConnection = (port == -1) ? new HTTPConnection(host) : new HTTPConnection(host, port);
		    noProxyConnection.setCurrentProxy(null, 0);
		    noProxyConnection.setTimeout(options.getValue());
		    response = noProxyConnection.Get(path);
		    // A direct success makes HTTPClient skip the proxy for this host on later connections.
		    if (response.getStatusCode() >= 300)
			errorMsg = response.getReasonLine();
		    else
			HTTPConnection.dontProxyFor(host);
		} else
		    errorMsg = response.getReasonLine();
	    }
	} catch (java.lang.Exception exc) {
	    errorMsg = exc.getMessage();
	}
	// Every failure with a message is remembered in failedUrls and yields null.
	if (errorMsg != null) {
	    logError("Error while downloading " + host + path + ": " + errorMsg);
	    failedUrls.add('[' + host + path + ']');
	    response = null;
	}
	return response;
    }

    /**
     * Take an error message into account to report the wrapper update:
     * such messages are currently ignored.
     */

    private void notifyError(String message) {
    }

    /**
     * Take a fatal message into account to report the wrapper update: log
     * it if logging is enabled.
     */

    private void logError(String message) {
	notifyError(message);
	if (logEnabled) {
	    TrimmerLog.errorMsg(message);
	}
    }

    /**
     * Sets the enabled state of the log.
     */

    public void setLogEnabled(boolean flag) {
	logEnabled = flag;
    }
}

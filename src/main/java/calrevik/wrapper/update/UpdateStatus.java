package calrevik.wrapper.update;

import calrevik.util.ResourceBundle;

/**
 * Status of the automatic update of a wrapper: it holds the highest status
 * raised for the backend file and the highest status raised for the bundle
 * file.
 */

public class UpdateStatus {

    /**
     * Status describing an unknown update status.
     */

    public static final int VERBOSE_UNKNOWN = 0;

    /**
     * Status indicating that the underlying file is currently downloading.
     */

    public static final int DOWNLOADING = 1;

    /**
     * Status indicating that the current file to update is already up to
     * date.
     */

    public static final int NO_NEW_VERSION = 2;

    /**
     * Status indicating that a new version of the file is available.
     */

    public static final int NEW_VERSION = 3;

    /**
     * Status indicating that updates are not supported for the file.
     */

    public static final int NO_SUPPORT = 4;

    /**
     * Status describing that the download cannot succeed/was not possible.
     */

    public static final int UNREACHABLE = 5;

    /**
     * Status describing that the remote data is not valid.
     */

    public static final int INVALID_REMOTE = 6;

    /**
     * Status describing that the local file cannot be written (and so replaced
     * by the remote one).
     */

    public static final int CANNOT_WRITE = 7;

    /**
     * Status describing that the specified backend name does not exist on the
     * repository managed by the invoked update manager.
     */

    public static final int WRONG_NAME = 8;

    /**
     * Texts describing all possible values of wrapper update status.
     */

    public static String[] messages = {
	ResourceBundle.getMessage("WrapperUpdateStatus.UnknownStatus"), //$NON-NLS-1$
	ResourceBundle.getMessage("WrapperUpdateStatus.Downloading"), //$NON-NLS-1$
	ResourceBundle.getMessage("WrapperUpdateStatus.NoNewVersion"), //$NON-NLS-1$
	ResourceBundle.getMessage("WrapperUpdateStatus.NewVersion"), //$NON-NLS-1$
	ResourceBundle.getMessage("WrapperUpdateStatus.NoSupport"), //$NON-NLS-1$
	ResourceBundle.getMessage("WrapperUpdateStatus.Unreachable"), //$NON-NLS-1$
	ResourceBundle.getMessage("WrapperUpdateStatus.InvalidRemote"), //$NON-NLS-1$
	ResourceBundle.getMessage("WrapperUpdateStatus.CannotWrite"), //$NON-NLS-1$
	ResourceBundle.getMessage("WrapperUpdateStatus.WrongName"), //$NON-NLS-1$
    };

    /**
     * The backend name subject to update (null if there is no explicit
     * backend).
     */

    private String backendName;

    /**
     * Highest status raised for the backend file.
     */

    private int localStatus = NO_NEW_VERSION;

    /**
     * The bundle file name subject to update.
     */

    private String bundleFileName;

    /**
     * Highest status raised for the bundle file.
     */

    private int remoteStatus = NO_NEW_VERSION;

    /**
     * Creates a new update status holder with the specified informations.
     */

    public UpdateStatus(String backendName, String bundleFileName) {
	// Both statuses start at NO_NEW_VERSION, so VERBOSE_UNKNOWN and DOWNLOADING can never be
	// raised over them.
	this.backendName = backendName;
	this.bundleFileName = bundleFileName;
    }

    /**
     * Updates the backend status (if local is true) or the bundle status of
     * this holder if and only if the new status is higher than the old one.
     */

    public void raiseStatus(boolean local, int status) {
	// Statuses only go up, in the order of the constant values: NEW_VERSION (3) then UNREACHABLE
	// (5) leaves 5, and a later NO_SUPPORT (4) is ignored. Renumbering the constants changes which
	// outcome wins, and messages must stay indexed by these same values.
	if (local) {
	    if (status > localStatus)
		localStatus = status;
	} else if (status > remoteStatus)
	    remoteStatus = status;
    }

    /**
     * Get the value of the "backendName" property.
     */

    public String getBackendName() { 
	return backendName;
    }

    /**
     * Get the value of the "bundleFileName" property.
     */

    public String getBundleFileName() { 
	return bundleFileName;
    }

    /**
     * Get the status of the backend file.
     */

    public int getLocalStatus() {
	return localStatus;
    }

    /**
     * Get the status of the bundle file.
     */

    public int getRemoteStatus() { 
	return remoteStatus;
    }
}

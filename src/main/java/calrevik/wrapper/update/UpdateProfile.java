package calrevik.wrapper.update;

import java.util.Date;

import calrevik.adapter.definition.BackendConfig;

/**
 * Collect update profile data (update URL, bundle name and so-on) according
 * to a backend configuration and the application default profile.
 */

public class UpdateProfile {

    /**
     * The bundle name used to build the default update URL.
     */

    private String bundleName = null;

    /**
     * The URL to use to update the wrapper bundle.
     */

    private String updateUrl = null;

    /**
     * The value to set to "true" to enable this update (normally contained in
     * a property "supportsUpdate").
     */

    private String supportsUpdate = null;

    /**
     * Is update allowed for this wrapper?
     */

    private boolean enabled = false;

    /**
     * The base URL used to build the default update URL.
     */

    private String backendName = null;

    /**
     * The date to store in this update profile.
     */

    private Date date = null;

    /**
     * Create a new update profile with the specified base update URL.
     */

    public UpdateProfile(String backendName) {
	// The value given here is the base that applyDefaults() prefixes to default update URLs.
	this.backendName = backendName;
    }

    /**
     * Reset internal workspace.
     */

    public void reset() {
	// The base URL given at construction is kept.
	bundleName = null;
	updateUrl = null;
	supportsUpdate = null;
	enabled = false;
	date = null;
    }

    /**
     * Set the bundle name to the specified value.
     */

    public void setBundleName(String value) {
	bundleName = value;
    }

    /**
     * Get the current value of the bundle name.
     */

    public String getBundleName() {
	return bundleName;
    }

    /**
     * Set the update URL to the specified value. A null value is replaced
     * by a default one in applyDefaults().
     */

    public void setUpdateUrl(String url) {
	updateUrl = (url);
    }

    /**
     * Get the update URL.
     */

    public String getUpdateUrl() {
	return updateUrl;
    }

    /**
     * Set the supportsUpdate flag to the specified value. A null value is
     * replaced by "true" in applyDefaults().
     */

    public void setSupportsUpdate(String update) {
	supportsUpdate = (update);
    }

    /**
     * Get the value of the update flag.
     */

    public String getSupportsUpdate() {
	return supportsUpdate;
    }

    /**
     * Set the enabled state of the update flag.
     */

    public void setEnabled(boolean flag) {
	enabled = flag;
    }

    /**
     * Is the update flag enabled?
     */

    public boolean isEnabled() {
	return enabled;
    }

    /**
     * Set the date to use in the bundle update.
     */

    public void setDate(Date value) {
	date = value;
    }

    /**
     * Get the bundle date to use in its update.
     */

    public Date getDate() {
	return date;
    }

    /**
     * Replace null values in this profile by their default value and resolve
     * the enabled state.
     */

    public void applyDefaults() {
	// A missing flag means enabled; any value other than "true", in any letter case, disables the
	// update.
	supportsUpdate = (supportsUpdate != null) ? supportsUpdate : "true";
	enabled = Boolean.valueOf(supportsUpdate).booleanValue();
	if (updateUrl == null) {
	    String urlBundle = bundleName;
	    int index = urlBundle.lastIndexOf('/');
	    if (index != -1) {
		urlBundle = urlBundle.substring(0, index);
	    }
	    // The trailing '/' makes WrapperUpdater look for an index file at this URL.
	    updateUrl = backendName + '/' + urlBundle + '/';
	}
    }

    /**
     * Return the name of bundle in the specified explicit or implicit backend
     * configuration object.
     */

    public String bundleNameOf(BackendConfig backendConfig) {
	// The "bundle" property wins over the backend name. An extension is cut only when its dot
	// follows the last '/' and is not the first character: "lib/sql.jar" gives "lib/sql", while
	// "lib.d/sql" and ".sql" stay as they are.
	String bundle = backendConfig.getProperty("bundle");
	String filename;
	if (bundle == null)
	    filename = backendConfig.getBackendName();
	else {
	    int pointIndex = bundle.lastIndexOf('.');
	    int slashIndex = bundle.lastIndexOf('/');
	    if (slashIndex == -1)
		slashIndex = bundle.lastIndexOf('\'');
	    if (pointIndex > 0 && pointIndex > slashIndex)
	        filename = bundle.substring(0, pointIndex); // without extension
	    else
		filename = bundle;
	}
	return filename;
    }
}

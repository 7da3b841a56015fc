package calrevik.wrapper.update;

import java.net.URL;
import java.util.Date;

/**
 * A source of update, i.e. a backend plus its update URL and its last
 * modification date. This class is just a value object for backend, date,
 * enabled and URL values.
 */

public class UpdateSource {

    /**
     * Name of backend to update.
     */

    private String backendName;

    /**
     * The later of the backend and bundle file dates.
     */

    private Date date;

    /**
     * Is the concerned wrapper updatable?
     */

    private boolean enabled;

    /**
     * The remote URL to use for update.
     */

    private URL url;

    /**
     * Create a new update source basing on the specified values.
     */

    public UpdateSource(String backendName, Date date, boolean enabled, URL url) {
	// Values are stored as given. collectSources() builds a source only after its URL parsed, and
	// a disabled source still carries that URL.
	this.backendName = backendName;
	this.date = date;
	this.enabled = enabled;
	this.url = url;
    }

    /**
     * Returns the value of the "backendName" property.
     */

    public String getBackendName() {
	return backendName;
    }

    /**
     * Get the value of the "date" property.
     */

    public Date getDate() { 
	return date;
    }

    /**
     * Is the concerned wrapper enabled?
     */

    public boolean isEnabled() {
	return enabled;
    }
 
    /**
     * Get the value of the "url" property.
     */

    public URL getUrl() { 
	return url;
    }
}

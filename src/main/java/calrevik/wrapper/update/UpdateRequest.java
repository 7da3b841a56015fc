package calrevik.wrapper.update;

import java.net.URL;
import java.util.Date;

/**
 * A pending file update: the local folder of a backend or bundle file,
 * which of the two it is, the date of the local file and the remote URL
 * to update it from. This class is just a value object.
 */

class UpdateRequest {

    /**
     * The local folder holding the file to update.
     */

    private String dir;

    /**
     * <tt>true</tt> for a backend file, <tt>false</tt> for a bundle.
     */

    private boolean backend;

    /**
     * The modification date of the local file.
     */

    private Date date;

    /**
     * The remote URL to use for update.
     */

    private URL url;

    /**
     * Create a new update request basing on the specified values.
     */

    public UpdateRequest(String dir, boolean backend, Date date, URL url) {
	this.dir = dir;
	this.backend = backend;
	this.date = date;
	this.url = url;
    }

    /**
     * Get the value of the "dir" property.
     */

    public String getDir() {
	return dir;
    }

    /**
     * Is this the request of a backend file?
     */

    public boolean isBackend() {
	return backend;
    }

    /**
     * Get the value of the "date" property.
     */

    public Date getDate() {
	return date;
    }

    /**
     * Get the value of the "url" property.
     */

    public URL getUrl() {
	return url;
    }
}

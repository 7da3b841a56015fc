package calrevik.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements the <code>ResourceManager</code> for the HTTP client
 * 
 * @see ResourceManager
 */
public class HttpClientResourceManagerImpl extends ResourceManager {
	static final long serialVersionUID = 123L;

	/**
	 * Listing of the property resource bundles package names
	 */
	public static final String[] resourcePackages =
		{ "ui", "util", "client", "data", "lang" };

	private URL baseUrl = null;

	public HttpClientResourceManagerImpl(URL baseUrl) {
		super();
		this.baseUrl = baseUrl;
	}

	/**
	 * Loads the property resource bundles corresponding to the given locale.
	 * 
	 * @param locale
	 *            indicates which language to use
	 * 
	 * @see ResourceBundle#loadBundle(String)
	 */
	public void loadBundle(String locale) throws ConfigException {
		// Loading appropriate CLIENT resource bundle
		Vector resourceBundle = new Vector();
		for (int i = 0; i < resourcePackages.length; i++) {
			// One entry per package, in resourcePackages order.
			resourceBundle.addElement(
				loadPropsFromHttp(resourcePackages[i], locale, baseUrl));
		}
		// If nothing loaded...
		if (resourceBundle.isEmpty()) {
			throw new ConfigException("No CLIENT property resource bundle loaded, "
					+ "so no localization available for the HTTP client ", "-");
		}
		// Backups loaded bundles for later usage...
		setResourceBundle(resourceBundle);
		setLocale(locale);
	}

	public boolean needsTranslation() {
		return true;
	}

	protected void initSupportedLocale() throws ConfigException {
		DataInputStream stream = null;
		URL confFile = null;
		Properties supportedLocale = null;
		try {
			// Resolved against baseUrl by URL rules: a base ending in a slash keeps its last
			// directory, otherwise its last path segment is replaced by conf.
			confFile = new URL(baseUrl,"conf/client.conf");
			// Loading client.conf file
			stream = new DataInputStream(new BufferedInputStream(
							confFile.openConnection().getInputStream()));
			supportedLocale = new Properties();
			supportedLocale.load(stream);
			stream.close();
		} catch (MalformedURLException mue) {
				throw new ConfigException("Can't load client.conf","-");
		} catch (IOException ioe) {
			throw new ConfigException("Can't read client.conf","-");
		}
		if( supportedLocale != null ) {
			// Null when client.conf lacks the calrevik.extraLocales key; it is passed on as is.
			setSupportedLocale(supportedLocale.getProperty(
				"calrevik.extraLocales"));
		}
	}

	// Custom serialization
	/**
	 * 
	 * @serialData Only the base URL is written.
	 *  
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		// Only the base URL goes into the stream, so readObject must read exactly one object;
		// loaded bundles and locale are not written by this method.
		s.writeObject(baseUrl);
	}

	/**
	 * 
	 * @serialData The base URL is read.
	 */
	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		baseUrl = (URL) s.readObject();
	}
}

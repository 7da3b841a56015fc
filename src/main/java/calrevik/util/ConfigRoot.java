package calrevik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import calrevik.adapter.serverapi.WDKConfig;
import calrevik.server.security.LicenseManager;
import calrevik.server.security.PermissionException;

/**
 * Root of the server configuration: finds the document root (the www/docs
 * folder of the install tree) and loads its server.conf into the system
 * properties, where the rest of the server reads its settings.
 */
public class ConfigRoot {

	/** The server.conf property naming the licence file of the conf folder. */
	public static final String LICENSE_FILE_PROPERTY = "calrevik.licenseFile";

	/** The licence file name when server.conf names none. */
	public static final String DEFAULT_LICENSE_FILE = "calrevik.lic";

	/** Set once a configuration has been read. */
	protected static boolean initialized = false;

	/** The document root (www/docs), without a trailing separator. */
	static String root = null;

	/** The wrapper repository (calrevik.wrapperPath, www/wrappers by default). */
	static String wrappersPath = null;

	/** The folder of the custom wrapper libraries (lib/wrapper). */
	static File customLibDir = null;

	/** The wrapper filters definition (www/docs/conf/filters.xml). */
	static File filtersFile = null;

	/** The document root of this configuration. */
	protected String rootPath;

	/**
	 * Reads the configuration found at the given root.
	 * @param rootPath the document root folder, or a properties file (loaded
	 *        into the system properties too) whose folder is the document root
	 * @throws ConfigException if the root or its server.conf cannot be read
	 * @throws PermissionException if the licence cannot be read or does not allow the start
	 */
	public ConfigRoot(String rootPath) throws ConfigException, PermissionException {
		File rootFile;
		try {
			rootFile = new File(rootPath).getCanonicalFile();
		} catch (IOException e) {
			throw new ConfigException(message("Config.NoRoot", "Can't find the document root."), rootPath, e);
		}
		if (rootFile.isFile()) {
			PropsUtil.loadProperties(System.getProperties(), rootFile.getPath());
			rootFile = rootFile.getParentFile();
		} else if (!rootFile.isDirectory()) {
			throw new ConfigException(message("Config.NoRoot", "Can't find the document root."), rootPath);
		}
		this.rootPath = rootFile.getPath();

		String serverPath = System.getProperty("calrevik.serverPath", "/conf/server.conf");
		PropsUtil.loadProperties(System.getProperties(), this.rootPath + serverPath);

		String wrapperPath = System.getProperty("calrevik.wrapperPath", "/../wrappers");
		File home = new File(this.rootPath, "../..");
		try {
			wrappersPath = new File(this.rootPath, wrapperPath).getCanonicalPath();
			customLibDir = new File(home, WDKConfig.DEFAULT_CUSTOM_LIB_PATH).getCanonicalFile();
			filtersFile = new File(home, WDKConfig.DEFAULT_FILTERS_CONF_PATH).getCanonicalFile();
		} catch (IOException e) {
			throw new ConfigException(message("Config.NoRoot", "Can't find the document root."), wrapperPath, e);
		}
		root = this.rootPath;

		// The licence check, before the configuration counts as initialized.
		File licenseFile = new File(this.rootPath + "/conf", System.getProperty(LICENSE_FILE_PROPERTY, DEFAULT_LICENSE_FILE));
		try {
			InputStream in = new FileInputStream(licenseFile);
			try {
				LicenseManager.checkStartUpPermission(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PermissionException(message("Config.NoLicense", "Can't read the licence file: ") + licenseFile);
		}

		initialized = true;
	}

	/** @return the document root, or null before the first configuration */
	public static String getRoot() {
		return root;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/** @return true if several servers share the user database (calrevik.multiServerMode) */
	public static boolean isMultiServerMode() {
		return BooleanUtil.parseBoolean(System.getProperty("calrevik.multiServerMode"));
	}

	/** @return the base URL of the wrapper update repository (calrevik.wrapperUpdateURL), or null */
	public static String getDefaultWrapperUpdateURL() {
		return System.getProperty("calrevik.wrapperUpdateURL");
	}

	private static String message(String key, String english) {
		return ResourceBundle.isInitialized() ? ResourceBundle.getMessage(key) : english;
	}
}

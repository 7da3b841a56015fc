package calrevik.util;

import java.awt.Point;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import calrevik.adapter.definition.AdapterBundleConfig;
import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.serverapi.Allocator;
import calrevik.adapter.serverapi.AllocatorListener;
import calrevik.adapter.serverapi.WDKException;
import calrevik.adapter.serverapi.WDKFactory;
import calrevik.data.BackendInfo;
import calrevik.data.BackendInfoFactory;
import calrevik.data.BackendInfoImpl;
import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.DomainInfo;
import calrevik.data.DomainInfoImpl;
import calrevik.data.EditableDomain;
import calrevik.server.TrimmerLog;
import calrevik.server.security.PermissionException;

/**
 * Reads the configuration files of the server.
 * Properties from xelda.conf are included in the base properties as well.<p>
 */
public class ServerConfig extends ConfigRoot implements AllocatorListener {

	private Allocator allocator;

	// Static flags :
	protected static boolean quietMode           = false;
	/**
	 * These statics are shared by every instance, so the most recently constructed ServerConfig
	 * sets them.
	 */
	protected static boolean clickMode           = false;
	protected static Hashtable localeProperties  = null;
	protected static Properties baseProperties   = null;

	private static Hashtable resourceManagers      = null;

	public static final String DOMAIN_DESCRIPTION_PATH = "/conf/domainDescription_";

	public static final String REGISTRY_HOST_PROPERTY = "calrevik.server.rmi.registryHost";
	public static final String REGISTRY_PORT_PROPERTY = "calrevik.server.rmi.registryPort";
	public static final String BINDING_NAME_PROPERTY = "calrevik.server.rmi.bindingName";
	public static final String RMI_API_NAME = "calrevik.RmiApi";

	public static final String ATTRIBUTES_DESCRIPTION_PATH = "/conf/attributesDescription_";

	/**
	 * Name of the property holding the path to the user database.
	 */
	public static final String USER_DB_NAME = "calrevik.userDb";

	public static final String USER_CONF_PATH = "/conf/user.conf";

	private Point anchorPoint =  new Point(-180, 85);

	private boolean keepModifiable = false;




	public ServerConfig(String rootPath) throws ConfigException, AdapterException, PermissionException {
		this(rootPath, true, false);
	}



	public ServerConfig(String rootPath, boolean loadWrappers) throws ConfigException, AdapterException, PermissionException {
		this(rootPath, loadWrappers, false);
	}


	/**
	 * Creates a ServerConfig object.
	 * @param rootPath is the 'deploy' directory
	 * @param loadWrappers preload the wrappers
	 * @param quiet If set to true, minimal display
	 */

	public ServerConfig(String rootPath, boolean loadWrappers, boolean quiet) throws ConfigException, AdapterException, PermissionException {
		this(rootPath, loadWrappers, quiet, false, true);
	}


	/**
	 * @param rootPath is the 'deploy' directory
	 * @param loadWrappers preload the wrappers
	 * @param quiet If set to true, minimal display
	 * @param keepModifiable if true, the domain configuration is left modifiable
	 * @param allocatorFlag passed to WDKFactory when getting the allocator
	 */
	public ServerConfig(String rootPath, boolean loadWrappers, boolean quiet, boolean keepModifiable, boolean allocatorFlag) throws ConfigException, AdapterException, PermissionException {
		super(rootPath);

		// The body runs only while initialized is true. The flag is cleared for the duration of
		// the load and set again only at the very end, so a constructor that throws part way
		// leaves it false.
		if (initialized) {

			initialized = false;

			// Set this from supported locale count to increase the capacity of the table for a given locale.
			int size = ResourceBundle.getSupportedLocaleObject().length;

			resourceManagers = new Hashtable(size);

			this.keepModifiable = keepModifiable;

			quietMode = quiet;

			// check display mode : 'Yes'=clicker compatible mode/progress bar for startup else silent mode.
			// 'Yes' by default
			clickMode = (System.getProperty("calrevik.click", "Yes")).equalsIgnoreCase("Yes");

			if (clickMode && !quietMode) {
				System.out.println(ResourceBundle.getMessage("Config.ProgressReportMode"));
			}

			// Read domains path
			String domainPath = System.getProperty("calrevik.domainPath", "/conf/domains.conf").trim();

			Properties propertyBuffer = PropsUtil.loadProperties(null, this.rootPath + domainPath);

			if (loadWrappers && !quietMode) {
				System.out.println(ResourceBundle.getMessage("Config.LoadingWrappers"));
			}

			try {
				// The WDK must be initialised and the allocator obtained before loadDomainConfig,
				// because loadDomain asks the allocator for each backend's configuration.
				// Registering this object as a listener makes WDKReloaded run on every wrapper
				// reload.
				WDKFactory.init(new WdkEnvironment(this, null), quiet);
				allocator = WDKFactory.getAllocator(allocatorFlag);
				allocator.registerListener(this);
			}
			catch (WDKException e) {
				e.printStackTrace();

				// The custom message is used when present. Otherwise only the property is passed
				// on.
				if (e.getCustomMsg() == null) {
					throw new ConfigException(e.getProperty());
				}
				else {
					throw new ConfigException(e.getCustomMsg(), e.getProperty());
				}
			}

			// Domains must be loaded before loadResourceManagers, since loadBackendTranslations
			// walks the root domain of configuration 0.
			loadDomainConfig(propertyBuffer, loadWrappers);

			if (loadWrappers) {
				// loadClientProperties creates baseProperties, which loadLocaleProperties then
				// adds to, so this order is required. Without loadWrappers, none of the static
				// tables are set by this instance.
				loadClientProperties();
				loadResourceManagers();
				loadLocaleProperties();
				if (!quietMode) {
					System.out.println(ResourceBundle.getMessage("Config.WrappersLoaded"));
				}
			}


			initialized = true;
		}
	}



	public Allocator getAllocator() {
		return allocator;
	}


	/**
	 * Returns the translated properties for the given language.
	 */
	public static Hashtable getLocaleProperties(String locale) {
		// Keys are the strings from ResourceBundle.getSupportedLocale(). The table exists only
		// after a constructor with loadWrappers has run, and an unknown key returns null.
		return (Hashtable) localeProperties.get(locale);
	}


	/**
	 * Indicates if server is in clickMode
	 */
	public static boolean isClickMode() {
		return clickMode;
	}



	/**
	 * Reads the days on which scheduled queries are disabled.
	 * @return a packed array of Calendar day constants.<BR>
	 *         Note that this implies a capacity of 7.
	 */
	public static int[] getDisabledDays() {

		 String disabledDays = System.getProperty("calrevik.scheduledQuery.DisabledDays");


		// At most seven recognised tokens fit. Duplicates each take a slot, so the list must name
		// each day no more than once.
		int[] days = new int[7];
		int count = 0;

		// An unset or empty property means no disabled days and an empty array.
		if (disabledDays  == null || disabledDays.length() == 0) {
			return new int[0];
		}

		// Tokens are compared without trimming, so in "mon, tue" only Monday is recognised.
		// Unknown tokens are skipped. Example: "sat,sun" returns {Calendar.SATURDAY,
		// Calendar.SUNDAY}, that is {7, 1}.
		StringTokenizer dayTokenizer = new StringTokenizer(disabledDays, ",");

		while (dayTokenizer.hasMoreTokens() ) {
			String currentDay = dayTokenizer.nextToken();
			if (currentDay.equalsIgnoreCase("mon")) { days[count++] = Calendar.MONDAY ; }
			else if (currentDay.equalsIgnoreCase("tue")) { days[count++] = Calendar.TUESDAY ; }
			else if (currentDay.equalsIgnoreCase("wed")) { days[count++] = Calendar.WEDNESDAY ; }
			else if (currentDay.equalsIgnoreCase("thu")) { days[count++] = Calendar.THURSDAY ; }
			else if (currentDay.equalsIgnoreCase("fri")) { days[count++] = Calendar.FRIDAY ; }
			else if (currentDay.equalsIgnoreCase("sat")) { days[count++] = Calendar.SATURDAY ; }
			else if (currentDay.equalsIgnoreCase("sun")) { days[count++] = Calendar.SUNDAY ; }
		}

		int[] packedArray = new int[count];
		System.arraycopy(days, 0, packedArray, 0, packedArray.length);

		return packedArray;
	}

	/**
	 * Read Server's configuration properties for valid time range for running mailer queries.
	 * @return a packed array, int[] {startHour, startMinute, endHour, endMinute}
	 */
	public static int[] getScheduledQueryTimeRange() {

		String startHour		= System.getProperty("calrevik.scheduledQueryTimeRange.startHour");
		String startMinute	= System.getProperty("calrevik.scheduledQueryTimeRange.startMinute");
		String endHour			= System.getProperty("calrevik.scheduledQueryTimeRange.endHour");
		String endMinute		= System.getProperty("calrevik.scheduledQueryTimeRange.endMinute");

		int sh = 0;
		int sm = 0;
		int eh = 0;
		int em = 0;
		int time[] = new int[4];

		boolean errorDetected = false;

		try {
			sh = Integer.parseInt(startHour);
			sm = Integer.parseInt(startMinute);
			eh = Integer.parseInt(endHour);
			em = Integer.parseInt(endMinute);

			// Any field out of range, including an hour of 24 or a minute of 60, switches to the
			// defaults below.
			errorDetected =
				(sh >= 0 && sh < 24) &&
				(sm >= 0 && sm < 60) &&
				(eh >= 0 && eh < 24) &&
				(em >= 0 && em < 60) ? false : true;
		}
		catch (NumberFormatException nfe) {
			// A missing property reaches parseInt as null and also lands here.
			errorDetected = true;
		}

		if (errorDetected) {

			Assert.check (false, "Config: Invalid number format for the time range of scheduled queries");

			// Set default time interval to 00h01 and 06h00
			sh = 0;
			sm = 1;
			eh = 6;
			em = 0;
		}

		// A start of 00:00 is moved to 00:01. Example: 0, 0, 6, 0 returns {0, 1, 6, 0}.
		if (sh == 0 && sm ==0) sm = 1; 	// Set 00h00 to 00h01

		time[0] = sh; time[1] = sm; time[2] = eh; time[3] = em;

		return time;
	}


	/**
	 * Returns the report file defined by the user, with local language extension.
	 */
	public static File getScheduledQueryReportFile() {

		String reportFileName = System.getProperty("calrevik.scheduledQueryReport");

		if (reportFileName != null) reportFileName = reportFileName.trim();

		String suffix = '_' + ResourceBundle.getLocaleObject().getLanguage();

		if (reportFileName == null)
			reportFileName = "/conf/MailerReport.rtl"; 		// Default value
		else {
			if (!reportFileName.startsWith("/"))
				reportFileName = '/' + reportFileName;
		}

		// The language suffix goes before the last dot in the whole path. Example:
		// "reports/out.rtl" with language "fr" gives "/reports/out_fr.rtl". With no dot it is
		// appended, as in "/conf/report_fr".
		int pos = reportFileName.lastIndexOf('.');

		if (pos == -1) reportFileName = reportFileName + suffix;
		else {
			String file1 = reportFileName.substring(0, pos);
			String file2 = reportFileName.substring(pos, reportFileName.length());

			reportFileName = file1 + suffix + file2;
		}

		String fullPath = ConfigRoot.getRoot() + reportFileName;

		return new File(fullPath);
	}

	/**
	 * @return the appropriate resource manager for the request locale. Note, this is shared with all servlets.
	 */
	public static ResourceManager getResourceManager(Locale aLocale) {
		// The table is keyed by language only, so the region of aLocale is ignored. An unsupported
		// language returns null. The table exists only after a constructor with loadWrappers has
		// run.
		return (ResourceManager) resourceManagers.get(aLocale.getLanguage());
	}


	/**
	 * @return the host for JSP call back
	 */
	public static String getJspHost() {
		String host;

		// For servers with multiple IP addresses, this property can
		// indicate which address should be used for CallBack.
		host = System.getProperty("calrevik.jsp.host");

		// The host property is used as given, without trimming.
		if (host == null) {
			host = getLocalHostName();
		}
		return host;
	}


	/**
	 * @return the port number for JSP call back
	 */
	public static String getJspPort() {
		String port;

		// The default port is 2828. The value is trimmed and returned as a String.
		port = System.getProperty("calrevik.jsp.port", "2828").trim();

		return port;
	}


	/**
	 * @return the real name of the machine it is running on
	 */
	public static String getLocalHostName() {
		String hostName = null;

		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			TrimmerLog.dumpException(uhe);
			// "localhost" is used when the local name cannot be resolved.
			hostName = "localhost";
		}
		return hostName;

	}


	/**
	 * @return the common properties,  aggregating all server's parameters
	 */
	public static Properties getBaseProperties() {

		return baseProperties;
	}



	/**
	 * Implement AllocatorListener, so that wrappers can be reloaded.
	 */
	public void WDKReloaded() {

		// RELOAD all WRAPPERS HERE
		System.out.println (ResourceBundle.getMessage("Config.ReLoadingWrappers"));

		// Only configuration 0 is refreshed on reload.
		DomainConfig domainConf = DomainConfig.getConfig(0L);
		Domain rootDom = domainConf.getRootDomain();
		Enumeration backends = rootDom.getBackends();
		Map backendInfo = new HashMap();

		while (backends.hasMoreElements()) {

			Domain d = (Domain) backends.nextElement();
			String backendName = d.getInternalName();

			// A backend whose configuration cannot be read is logged and left out of the map,
			// while the others are still updated.
			try {
				BackendConfig config = allocator.getBackendConfig(backendName);
				BackendInfo bInfo = loadBackendInfo(config, backendName);
				backendInfo.put(backendName, bInfo);
			}
			catch (AdapterConfigException e) {
				TrimmerLog.dumpException(e);
			}
		}
		domainConf.updateBackendInfo(backendInfo);

		// Translations are rebuilt after the backend info so that they reflect the reloaded
		// configurations.
		buildDomainTranslations(domainConf, rootDom);

		// Notify all reload listeners.
		if (reloadListeners != null) {
			// Listeners run in no fixed order. Each one is isolated by the catch below, so one
			// failure does not stop the rest.
			Iterator iterator = reloadListeners.iterator();

			while (iterator.hasNext()) {
				Job aHandler = (Job) iterator.next();
				try {
					aHandler.execute();
				}
				catch(Throwable t) {
					// catch it here; just to be nice
					TrimmerLog.dumpException(t);
				}

			}
		}
	}

	// listeners notified when the wrappers are reloaded.
	private static HashSet reloadListeners;

	/**
	 * Adds a job to listen to reloaded wrappers.
	 */
	public static synchronized void addReloadListener(Job job) {
		// The set is created lazily. Adding the same job twice keeps a single entry.
		if (reloadListeners == null) {
			reloadListeners = new HashSet();
		}
		reloadListeners.add(job);
	}


	/**
	 * Removes a job to listen to reloaded wrappers.
	 */
	public static synchronized void removeReloadListener(Job job) {
		if (reloadListeners == null) {
			return;
		}
		reloadListeners.remove(job);
	}


	/**
	 * Load the domain.conf and applies the backendInfo
	 * This includes reading translation nodes access DIRECTLY the config files
	 * and applying customs attributes descriptions, etc.
	 */
	private void loadDomainConfig(Properties propertyBuffer, boolean loadWrappers) throws ConfigException {

		// standard and hidden configurations
		DomainConfig.unregisterConfig(0L);
		// Both configuration ids are unregistered before configuration 0 is fetched and filled.
		DomainConfig.unregisterConfig(-4611686018427387904L);

		DomainConfig config = DomainConfig.getConfig(0L);

		Domain rootDomain = loadDomain(DataConstants.ROOT_DOMAIN_NAME, config, propertyBuffer, loadWrappers);
		Domain defaultDomain = null;

		// Default domain rule: take the first sub-domain whose name does not start with "JSP". If
		// a JSP sub-domain that has children comes first, take its first child instead. If neither
		// case occurs, take the first sub-domain. Example: root children [JSPa (empty), JSPb (x,
		// y), Sales] gives x, not Sales.
		if (rootDomain.getSubDomainsCount() != 0) {
			Domain subDom = null;
			Enumeration subDomains = rootDomain.getSubDomains();

			while (subDomains.hasMoreElements()) {
				subDom = (Domain) subDomains.nextElement();

				// Discard JSP Domain.
				if (!subDom.getInternalName().startsWith("JSP")) {
					defaultDomain = subDom;
					break;
				} else if (subDom.getSubDomainsCount() > 0) {
					// Pick the first sub-domain.
					defaultDomain = (Domain) subDom.getSubDomains().nextElement();;
					break;
				}
			}

			if (defaultDomain == null) {
				defaultDomain = (Domain) rootDomain.getSubDomains().nextElement();
			}
		}
		else {
			// A root with no sub-domains is itself the default domain.
			defaultDomain = rootDomain;		// special case : config is just a single wrapper
		}

		try {
			config.setRootDomain(rootDomain);
			config.setDefaultDomain(defaultDomain);
		}
		catch (DataException ex) {
		}

		if (loadWrappers) {
			buildDomainTranslations(config, rootDomain);
		}

		// Translations are applied before the configuration is made unmodifiable.
		if (!keepModifiable) {
			config.makeUnmodifiable();
		}
	}


	private void buildDomainTranslations(DomainConfig config, Domain rootDomain) {

		// Load Domain and attribute descriptions
		for (int j = 0; j < ResourceBundle.getSupportedLocaleObject().length; j++) {

			Locale aLocale = ResourceBundle.getSupportedLocaleObject()[j];

			// Loads properties only for appropriate languages
			Properties attributesTranslationProperties = new Properties();
			// The domain and attribute description files share one buffer. A missing file is only
			// reported on stderr.
			loadDescriptions(attributesTranslationProperties, aLocale.getLanguage());

			// Apply to domain
			translateDomain(config, rootDomain, attributesTranslationProperties, attributesTranslationProperties, aLocale);
		}
	}


	private void loadDescriptions(Properties properties, String aLang) {
		try {
			PropsUtil.loadProperties(properties, getDomainDescriptionPath(aLang));
		} catch (ConfigException e) {
			System.err.println(ResourceBundle.getMessage("Config.NoDomainDescription") + aLang);
		}

		try {
			PropsUtil.loadProperties(properties, getAttributesDescriptionPath(aLang));
		} catch (ConfigException e) {
			System.err.println(ResourceBundle.getMessage("Config.NoAttributeDescription") + aLang);
		}
	}

	/**
	 * Reads the translations strings in <i>currentLang</i> and stores them a ResourceManager.
	 * Then the custom String are available to any client, for output attributes, domains, etc,
	 * just by using an internal name.
	 */
	private void loadResourceManagers() throws ConfigException {

		// must have one bundle per authorized locale.
		for (int j = 0; j < ResourceBundle.getSupportedLocaleObject().length; j++) {
			Locale currentLocale = ResourceBundle.getSupportedLocaleObject()[j];
			String currentLang = currentLocale.getLanguage();


			// There is one manager per supported locale, stored by language. A later locale with
			// the same language replaces an earlier one.
			ResourceManager rm = new RmiClientResourceManagerImpl(getRoot());
			rm.loadBundle(currentLang);

			loadDomainTranslations(currentLang, rm);
			loadBackendTranslations(currentLocale, rm);
			loadAttributeTranslations(currentLang, rm);
			// client.conf is required here. A ConfigException from it aborts the constructor.
			loadClientTranslations(rm);
			rm.setOperatorTranslationTable();

			resourceManagers.put(currentLang, rm);
		}

	}


	/**
	 * Load client.conf for special internal names required by the client.
	 * @param rm the ResourceManager to hold the table.
	 */
	private void loadClientTranslations(ResourceManager rm) throws ConfigException {

		Properties translationTable= new Properties();

		String clientPath   = System.getProperty("calrevik.clientPath", "/conf/client.conf");

		PropsUtil.loadProperties(translationTable, rootPath + clientPath);

		rm.setLanguageTranslationTable(translationTable);
	}


	/**
	 * Loads the attribute translations from the attribute descriptions file.
	 */
	private void loadAttributeTranslations(String currentLang, ResourceManager rm) {

		Properties displayNames = new Properties();
		Properties descriptionTable = new Properties();
		try {
			PropsUtil.loadProperties(descriptionTable, getAttributesDescriptionPath(currentLang));

			Enumeration properties = descriptionTable.propertyNames();

			while (properties.hasMoreElements()) {
				String aProperty = (String) properties.nextElement();

				// store the translations, forget the rest
				if (aProperty.startsWith("AttributeTranslation.")) {
					// The "AttributeTranslation." prefix is stripped, so
					// "AttributeTranslation.city=Ville" is stored as city=Ville.
					String aName = aProperty.substring("AttributeTranslation.".length());

					displayNames.put(aName, descriptionTable.getProperty("AttributeTranslation." + aName));
				}
			}

		} catch (ConfigException e) {}

		// If the file cannot be loaded, an empty table is set.
		rm.setAttributeTranslationTable(displayNames);
	}


	/**
	 * Loads the display names of all backends, by internal and unqualified name.
	 */
	private void loadBackendTranslations(Locale currentLocale, ResourceManager rm) {

		Properties displayNames = new Properties();
		Enumeration backends = DomainConfig.getConfig(0L).getRootDomain().getBackends();
		Domain aDomain;

		while (backends.hasMoreElements()) {

			aDomain = (Domain) backends.nextElement();
			String backendName = aDomain.getInternalName();
			String translatedName = aDomain.getDisplayName(currentLocale);

			// add entries with internal name and unqualified name.
			displayNames.put(backendName, translatedName);

			// Example: backend "crm/sales" is stored under both "crm/sales" and "sales". If two
			// backends share a short name, the later one wins.
			int lastSlash = backendName.lastIndexOf('/');

			if (lastSlash != -1) {
				String shortBackendName = backendName.substring(lastSlash + 1);

				displayNames.put(shortBackendName, translatedName);
			}
		}
		rm.setBackendTranslationTable(displayNames);

	}



	/**
	 * Loads the domain translations from domainDescription_<currentLang>.
	 */
	private void loadDomainTranslations(String currentLang, ResourceManager rm) {

		Properties displayNames = new Properties();
		Properties descriptionTable = new Properties();

		try {
			PropsUtil.loadProperties(descriptionTable, getDomainDescriptionPath(currentLang));

			Enumeration properties = descriptionTable.propertyNames();
			while (properties.hasMoreElements()) {
				String aProperty = (String) properties.nextElement();

				String aValue = descriptionTable.getProperty(aProperty);
				// store the translations, forget the rest
				if (aProperty.startsWith("DomainTranslation.")) {

					String aName = aProperty.substring("DomainTranslation.".length());

					displayNames.put(aName, descriptionTable.getProperty("DomainTranslation." + aName));
				}
			}
		} catch (ConfigException e) {}

		rm.setDomainTranslationTable(displayNames);
	}


	/**
	 * Return the path of the attribute descriptions file in the given language.
	 */
	private String getAttributesDescriptionPath(String currentLang) {
		String pth = System.getProperty("calrevik.attributesDescriptionPath", "/conf/attributesDescription_");
		// Example: rootPath + "/conf/attributesDescription_" + "en" + the localised properties
		// suffix. The property can replace the prefix.
		return rootPath + pth + currentLang + AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX;
	}


	/**
	 * Return the path of the domain descriptions file in the given language.
	 */
	private String getDomainDescriptionPath(String currentLang) {
		String pth = System.getProperty("calrevik.domainDescriptionPath", "/conf/domainDescription_");

		String pth2 = System.getProperty("calrevik.attributesDescriptionPath", "/conf/attributesDescription_");

		return rootPath + pth + currentLang + AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX;

	}


	private void translateDomain(DomainConfig config,
	                             Domain domain,
	                             Properties propertyBuffer,
	                             Properties attributeBuffer,
	                             Locale currentLocale) {
		Enumeration subDomains = domain.getSubDomains();
		DomainInfoImpl sharedInfo = null;

		// get standard first...
		try {
			sharedInfo = (DomainInfoImpl) config.getDomainInfo(domain.getInternalName(), currentLocale);
		}
		catch (DataException e) {}

		// Backends are leaves. Recursion descends only through non-backend domains.
		if (domain.isBackend()) {

			try {
				BackendConfig backendConfig = allocator.getBackendConfig(domain.getInternalName());

				applyBackendInfo(sharedInfo,
				                 attributeBuffer,
				                 backendConfig,
				                 currentLocale.getLanguage());
			} catch (AdapterConfigException e) {
				// try silently.
			}

		} else {

			applyDomainDescription(domain.getInternalName(), sharedInfo, propertyBuffer);

			while (subDomains.hasMoreElements()) {
				Domain subDom = (Domain) subDomains.nextElement();

				translateDomain(config, subDom, propertyBuffer, attributeBuffer, currentLocale);
			}
		}
	}


	/**
	 * load a domain with the given internalName. properties will be received properties from "calrevik.domains", and include subdomains or
	 * backend properties for each given domain. if a backend is identified and loadWrappers is set, its backend configuration is loaded.
	 */
	protected Domain loadDomain(String backendName, DomainConfig config, Properties propertyBuffer, boolean loadWrappers) throws ConfigException {

		String trimmerName;
		// An already created domain is reused, so a name listed under two parents yields one
		// shared Domain.
		if (config.getDomain(backendName) != null) {
			return config.getDomain(backendName);
		}

		if (backendName.equals(DataConstants.ROOT_DOMAIN_NAME)) {
			trimmerName = propertyBuffer.getProperty("calrevik.domains");
		}
		else {
			trimmerName = propertyBuffer.getProperty("calrevik.domain." + backendName);
		}

		Domain domain;

		// Example: with calrevik.domains=Sales,HR and calrevik.domain.Sales=crm/a,crm/b, Sales
		// gets the backends crm/a and crm/b. HR has no entry, so it becomes a backend.
		if (trimmerName != null) {		// load recursively a domain from the calrevik.domains=src0, src1, src2...
			domain = config.createNewDomain(backendName);
			StringTokenizer domains = new StringTokenizer(trimmerName, ",");

			while (domains.hasMoreTokens()) {
				String currName = domains.nextToken().trim();
				Domain nextDomain = loadDomain(currName, config, propertyBuffer, loadWrappers);
				try {
					((EditableDomain) domain).addSubDomainAt((EditableDomain)nextDomain, domain.getSubDomainsCount());
				} catch (DataException ignore) {
					// ignored
				}
			}
		} else {			// no domain entry: the name is a backend.
			BackendInfo info;
			if (loadWrappers) {
				BackendConfig backendConfig;
				try {
					backendConfig = allocator.getBackendConfig(backendName) ;
				} catch (AdapterConfigException e) {
					throw new ConfigException(ResourceBundle.getMessage("Config.NoDomainLoad") + backendName +"\n Caught:" + e);
				}
				info = loadBackendInfo(backendConfig, backendName);
			} else {
				// Without wrappers, a backend gets an empty BackendInfoImpl.
				info = new BackendInfoImpl();
			}
			domain = config.createNewBackend(backendName, info);
		}

		return domain;
	}



	protected BackendInfo loadBackendInfo(BackendConfig config, String backendName) {
		return BackendInfoFactory.loadBackendInfo(config.getProperties(), backendName, new InvalidAttributeHandler(this));
		}



	private void applyDomainDescription(String domainName, DomainInfo info, Properties displayNames) {

		// get description
		String categoryName = displayNames.getProperty("DomainDescription." + domainName);

		// A missing description becomes "". A missing translation falls back to the internal name.
		if (categoryName == null) {
			categoryName = "";
		}

		info.setDescription(categoryName);

		// get translation
		categoryName = displayNames.getProperty("DomainTranslation." + domainName);

		if (categoryName == null) {
			categoryName = domainName;		// if no translation, set to internal id.
		}

		info.setDisplayName(categoryName);
	}


	private void applyBackendInfo(DomainInfoImpl info, Properties properties, BackendConfig config, String currLang) {

		String desc = config.getLocalizedProperty("description", currLang);

		if (desc != null) {
			info.setDescription(desc);
		}

		// get translation
		String displayName = config.getLocalizedProperty("displayName", currLang);
		if (displayName == null) {
			// With no localised display name, the name is derived from the backend name.
			displayName = DomainConfig.extractDisplayName(config.getBackendName());
		}
		info.setDisplayName(displayName);

		String scheme = config.getProperty("query");
		String display = config.getProperty("result");
		// The backend configuration must define both "query" and "result", because StringTokenizer
		// does not accept null.
		final Vector queryAttributes = splitCommaList(scheme);
		final Vector resultAttributes = splitCommaList(display);
		Vector attributesDescriptions = translateAttributes(queryAttributes, properties);
		Vector scheemAttributesDescriptions = translateAttributes(resultAttributes, properties);

		info.setAttributes(attributesDescriptions, scheemAttributesDescriptions);
	}


	private Vector translateAttributes(Vector attributes, Properties attributeBuffer) {
		Vector translatedAttr = new Vector(attributes.size());
		Enumeration enums = attributes.elements();
		while (enums.hasMoreElements()) {
			String aName = (String)enums.nextElement();

			String value = attributeBuffer.getProperty("AttributeTranslation." + aName);
			// Attributes with no translation keep their internal name.
			if (value == null) value = aName;

			translatedAttr.addElement(value);
		}
		return translatedAttr;
	}


	private Vector splitCommaList(String names) {
		Vector vector = new Vector(10);
		// Empty tokens are dropped and whitespace is trimmed, so "a, ,b" gives [a, b].
		StringTokenizer tokens = new StringTokenizer(names, ",");

		while (tokens.hasMoreTokens()) {
			vector.addElement(tokens.nextToken().trim());
		}

		return vector;
	}



	/**
	 * The clientProperties will be used to generate the property window in the client. before leaving must append client
	 * specific properties from file client.conf
	 */
	private void loadClientProperties() throws ConfigException {

		// This replaces the shared table. client.conf is read first, then xelda.conf.
		baseProperties = new Properties();

		String clientPath = System.getProperty("calrevik.clientPath", "/conf/client.conf");

		PropsUtil.loadProperties(baseProperties, rootPath + clientPath);

		String xeldaPath = System.getProperty("calrevik.xeldaPath", "/conf/xelda.conf");

		PropsUtil.loadProperties(baseProperties, rootPath + xeldaPath);

	}



	/**
	 * Translate a set of baseProperties with each supported locale and stores them in a locale Table.
	 */
	private void loadLocaleProperties() throws ConfigException {

		// Set this to supported local count to increase the capacity of the table for a given locale.
		int size = ResourceBundle.getSupportedLocaleObject().length;

		localeProperties = new Hashtable(size);

		// adding extra embedded server url param here, to help customizing jsp servlets paths...
		String url = getEmbeddedServletUrl();

		if (url != null) {
			baseProperties.put("calrevik.server.embeddedObjectServletUrl", url);
		}

		String queryResults = System.getProperty("calrevik.user.maxResultsInScheduledQuery");

		if (queryResults != null) {
			baseProperties.put("calrevik.user.maxResultsInScheduledQuery", queryResults);
		}

		String maxContexts = System.getProperty("calrevik.user.maxQueriesInContext");

		if (maxContexts != null) {
			baseProperties.put("calrevik.user.maxQueriesInContext", maxContexts);
		}

		baseProperties.put("BUILD_NB", GlobalConfig.getProductBuild());

		// refill with domains.
		String domainPath = System.getProperty("calrevik.domainPath", "/conf/domains.conf");

		PropsUtil.loadProperties(baseProperties, rootPath + domainPath);

		for (int i=0; i<ResourceBundle.getSupportedLocale().length; i++) {
			String nextLocale = ResourceBundle.getSupportedLocale()[i];
			// Each locale works on its own clone, so translations from one language never reach
			// another.
			Properties aProperty = (Properties) baseProperties.clone();
			loadDescriptions(aProperty, nextLocale);
			translateProperties(aProperty);
			localeProperties.put(nextLocale, aProperty);
		}
	}


	/**
	 * translate each property.
	 * Recognized :
	 * AttributeDescription.<name>, replaced with <i>its translated form</i>
	 */
	private void translateProperties(Properties property) {
		// Changes are gathered in side tables and applied after the loop, so the Properties being
		// enumerated is never modified during enumeration.
		Hashtable anythingToRemove = new Hashtable();
		Hashtable anythingToAdd = new Hashtable(); // to avoid interacting with enumeration

		Enumeration e = property.propertyNames();

		while (e.hasMoreElements()) {
			String aPropertyName = (String)e.nextElement();
			String aPropertyValue = property.getProperty(aPropertyName);

			// Example: DomainDescription.Sales with DomainTranslation.Sales=Ventes becomes
			// DomainDescription.Ventes.
			if (aPropertyName.startsWith("DomainDescription.")) {	// restore translation
				String actualDomain = aPropertyName.substring("DomainDescription.".length());
				String translatedDomain = property.getProperty("DomainTranslation." + actualDomain);
				if (translatedDomain != null) {
					anythingToRemove.put(aPropertyName, aPropertyValue);
					anythingToAdd.put("DomainDescription." + translatedDomain, aPropertyValue);
				}
			} else if (aPropertyName.startsWith("calrevik.domain.")) { 	// translate domain name and collection

				// Example: "crm/a, HR" with DomainTranslation.HR=RH becomes "crm/a,RH". The key
				// itself is also renamed when its own domain has a translation.
				StringTokenizer currTokenizer = new StringTokenizer(aPropertyValue, ",");
				StringBuffer translatedValue = new StringBuffer();
				while (currTokenizer.hasMoreTokens()) {
					String actualDomain = currTokenizer.nextToken().trim();
					String translatedDomain = property.getProperty("DomainTranslation." + actualDomain);
					if (translatedDomain != null) {
						translatedValue.append(translatedDomain);
					}
					else {
						translatedValue.append(actualDomain);
					}
					if (currTokenizer.hasMoreTokens()) {
						translatedValue.append(",");
					}
				}

				// get the true name
				String actualDomain = aPropertyName.substring("calrevik.domain.".length());
				// translate it AGAIN.
				String translatedDomain = property.getProperty("DomainTranslation." + actualDomain);
				// if there is one, store it under the translated name, else keep the name.
				if (translatedDomain != null) {
					anythingToRemove.put(aPropertyName, aPropertyValue);
					anythingToAdd.put("calrevik.domain." + translatedDomain, translatedValue.toString());
				}
				else {	// simple update of the value.
					anythingToRemove.put(aPropertyName, aPropertyValue);
					anythingToAdd.put(aPropertyName, translatedValue.toString());
				}
		    } else if( aPropertyName.startsWith("AttributeDescription.") ) { // Translate the attribute name
			String actualAttr = aPropertyName.substring("AttributeDescription.".length());
			String translatedAttr = property.getProperty("AttributeTranslation." + actualAttr);
			if (translatedAttr != null) {
			    anythingToRemove.put(aPropertyName, aPropertyValue);
			    anythingToAdd.put("AttributeDescription." + translatedAttr, aPropertyValue);
			}
		} else if (aPropertyName.endsWith(".query") // translate the attributes
					|| aPropertyName.endsWith(".result")
						|| aPropertyName.endsWith("trusted")) {
				StringTokenizer currTokenizer = new StringTokenizer(aPropertyValue, ",");
				StringBuffer translatedValue = new StringBuffer();

				while (currTokenizer.hasMoreTokens()) {
					String actualAttr = currTokenizer.nextToken().trim();
					String translatedAttr = property.getProperty("AttributeTranslation." + actualAttr);

					if (translatedAttr != null) {
						translatedValue.append(translatedAttr);
					}
					else {
						translatedValue.append(actualAttr);
					}
				    if (currTokenizer.hasMoreTokens()) translatedValue.append(",");
				}
				// The entry is rewritten only when it changed. Dropping the spaces after commas
				// counts as a change.
				if (!aPropertyValue.equals(translatedValue.toString())) {
					anythingToRemove.put(aPropertyName, aPropertyValue);
					anythingToAdd.put(aPropertyName, translatedValue.toString());
				}
			} else if (aPropertyName.equals("calrevik.domains")) {

                StringTokenizer currTokenizer = new StringTokenizer(aPropertyValue, ",");
                StringBuffer translatedValue = new StringBuffer();
                while (currTokenizer.hasMoreTokens()) {
                    String actualDomain = currTokenizer.nextToken().trim();
                    String translatedDomain = property.getProperty("DomainTranslation." + actualDomain);
                    if (translatedDomain != null) {
                        translatedValue.append(translatedDomain);
                    }
                    else {
                        translatedValue.append(actualDomain);
                    }

                    if (currTokenizer.hasMoreTokens()) {
                        translatedValue.append(",");
                    }
                }
				if (!aPropertyValue.equals(translatedValue.toString())) {
					anythingToRemove.put(aPropertyName, aPropertyValue);
                    anythingToAdd.put(aPropertyName, translatedValue.toString());
				}
			} else if (aPropertyName.equals("calrevik.defaultDomain")) {
				// The value is looked up as given, without trimming.
				String actualDomain = aPropertyValue;
				String translatedDomain = property.getProperty("DomainTranslation." + actualDomain);
				if (translatedDomain != null) {
					anythingToRemove.put(aPropertyName, aPropertyValue);
                    anythingToAdd.put(aPropertyName, translatedDomain);
				}
			}
		}

		// Removals run before additions so that a key removed and re-added under the same name
		// ends up holding its rewritten value. A calrevik.domain.X entry with no translation of X
		// goes through exactly that path.
		e = anythingToRemove.keys();
		while (e.hasMoreElements()) {
			String aKey =  (String)e.nextElement();
			property.remove(aKey);
		}

		e = anythingToAdd.keys();
		while (e.hasMoreElements()) {
			String aKey = (String)e.nextElement();
			property.put(aKey, anythingToAdd.get(aKey));
		}
	}




	/**
	 * Extracts the url for embedded servers from system properties or uses the default url,
	 * filled in with the JSP host and port.
	 * @return a suitable or configured URL for embedding display
	 */
	private String getEmbeddedServletUrl() {

		String obUrl = System.getProperty(
			"calrevik.server.embeddedObjectServletUrl");

		if(obUrl == null) {
			// MessageFormat fills {0} with the host and {1} with the port. The port is passed as a
			// String, so it prints as "2828" rather than with number grouping.
			obUrl =  "http://{0}:{1}/get";
		}

		String host = getJspHost();
		String port = getJspPort();

		// A configured pattern goes through MessageFormat as well, so any single quotes in it act
		// as quoting characters.
		return MessageFormat.format(obUrl, host, port);
	}

}

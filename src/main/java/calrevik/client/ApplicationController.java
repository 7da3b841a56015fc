package calrevik.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import calrevik.data.BackendInfo;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.EditableDomain;
import calrevik.rmiapi.ECIRmiProperties;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.util.BooleanUtil;
import calrevik.util.ConfigException;
import calrevik.util.FileResourceManager;
import calrevik.util.ResourceBundle;
import calrevik.util.ResourceManager;

/**
 * <p>
 * The ApplicationController holds the client logic shared by the applications:
 * the RMI api, the domains, the client properties and the resource managers.
 * </p>
 * 
 */
public class ApplicationController
{
	/** The RMI api of the server. */
	private RmiApi api = null;
	/** The client's subdomain of the system domain. */
	private Domain domain = null;
	/** Map of backend names to overview attribute names. */
	private volatile HashMap overviews = null;
	private String[] defaultOverview = null;
	private volatile HashMap resultIcons = null;
	private EditableDomain editableDomain = null;
	/** ResourceManagers by language. */
	private Hashtable resourceManagers = new Hashtable(2);
	private Hashtable fileResourceManagers = new Hashtable(2);

	private Properties clientProperties = null;

	//add CLIR support
	private boolean clirSupported = false;
	private boolean webAssistantEnabled = false;
	private boolean clusterSupported = false;
	private boolean profileSupported = true;

	private static final String[] DEFAULT_EXTENSIONS = { "jsp" };

	private boolean queryServiceSupported = false;
	private int queryServiceCount = 0;
	private TreeMap queryServices = null;

	private HashMap dictionaries = null;
	private List languages = null;
	private List proposalServices = null;
	private ClientConfig config = null;
	private long domainsTimeStamp;
	private List reportTemplates = null;
	private List stopwords = null;

	/**
	 * Constructor.
	 */
	public ApplicationController(ClientConfig config)
	{
		// add com.sun.net.ssl.internal.www.protocol package name to java.protocol.handler.pkgs property
		StringBuffer b = new StringBuffer(System.getProperty("java.protocol.handler.pkgs", ""));
		// Entries in this property are separated by '|'. The separator is only added when a value
		// already exists, so the list never starts with an empty entry.
		if (b.length() > 0) b.append('|');
		try
		{
			b.append("com.sun.net.ssl.internal.www.protocol");
			// java.net.URL searches this package list for protocol handlers, so the property must
			// be set before the handler for a protocol is first needed.
			System.setProperty("java.protocol.handler.pkgs", b.toString());
		}
		catch (NoClassDefFoundError e)
		{ // ignored
		}
		// These static settings are applied before any lookup, so the first connect() already uses
		// them. Being static, they are shared by every controller in the JVM.
		ECIRmiProperties.setRmiSslEnabled(config.isSslEnabled());
		ECIRmiProperties.setRmiSslKeyStore(config.getSslKeyStore());
		ECIRmiProperties.setRmiSslKeyStorePassword(config.getSslKeyStorePassword());
		this.config = config;
	}

	/**
	 * Returns the RMI api, connecting first if needed.
	 */
	public synchronized RmiApi getApi()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		// connect() loads the api, domain, overviews and flags together, so calling any lazy
		// getter fills all of them.
		if (api == null)
		{
			connect();
		}
		return api;
	}

	/**
	 * Retrieves the client's domain from the backend.
	 */
	public synchronized Domain getDomain()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (domain == null)
		{
			connect();
		}
		return domain;
	}
	public synchronized EditableDomain getEditableDomain()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (editableDomain == null)
		{
			connect();
		}
		return editableDomain;
	}
	/**
	 * Get the preferred result overview(s) in list of names of attributes for the given 
	 * backend.
	 */
	public String[] getOverview(String backendName)
		throws ClientException, NotBoundException, RemoteException, AccessException, MalformedURLException, DataException
	{
		// This is double-checked locking. overviews is volatile and is only assigned once its map
		// is complete, so the read outside the lock sees either null or a full map.
		if (overviews == null)
		{
			synchronized (this)
			{
				if (overviews == null)
				{
					connect();
				}
			}
		}
		String[] overview = (String[]) overviews.get(backendName);
		// A backend with no entry, including one whose info failed to load, gets the default
		// overview.
		if (overview == null)
		{
			overview = getDefaultOverview();
		}
		return overview;
	}
	/**
	 * Same as above but return a map of name of backend mapped to attribute names.
	 */
	public Map getOverviews()
		throws ClientException, NotBoundException, RemoteException, AccessException, MalformedURLException, DataException
	{
		if (overviews == null)
		{
			synchronized (this)
			{
				if (overviews == null)
				{
					connect();
				}
			}
		}
		// HashMap.clone is shallow. Callers can change the returned map, but the String arrays are
		// still shared with this controller.
		return (Map) overviews.clone();
	}

	/**
	 * Get the result icon URL/path for the given backend name, may be null if undefined.
	 */
	public String getResultIcon(String backendName)
		throws ClientException, NotBoundException, RemoteException, AccessException, MalformedURLException, DataException
	{
		if (resultIcons == null)
		{
			synchronized (this)
			{
				if (resultIcons == null)
				{
					connect();
				}
			}
		}
		// This is null when the backend has no client.resultIcon property.
		String icon = (String) resultIcons.get(backendName);
		return icon;
	}

	/**
	 * Checks if cross language retrieval is supported.
	 */
	public synchronized boolean isClirSupported()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		// clientProperties stays null until loadFlags succeeds, so it marks whether the flags have
		// been loaded.
		if (clientProperties == null)
		{
			connect();
		}
		return clirSupported;
	}

	/**
	 * Checks if web assistant is supported.
	 */
	public synchronized boolean isWebAssistantEnabled()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return webAssistantEnabled;
	}

	public synchronized boolean isClusterSupported()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return clusterSupported;
	}
	public synchronized boolean isProfileSupported()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return profileSupported;
	}
	public synchronized int getQueryServiceCount()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return queryServiceCount;
	}

	/**
	 * Checks if query service (: spellcheker ...) is supported.
	 */
	public synchronized boolean isQueryServiceSupported()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return queryServiceSupported;
	}

	/**
	 * Return the name of the queryservice with the given index , return null otherwise
	 */
	public synchronized String getQueryService(int index)
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		// Keys run from 1 to the query service count. Any other index returns null.
		return (String) queryServices.get(new Integer(index));
	}

	public synchronized Iterator getLanguages()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return languages.iterator();
	}

	/**
	 * Gets a map of service indexes (starting at 1) mapped to service names.
	 */
	public synchronized SortedMap getQueryServices()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		// This returns the internal map itself, not a copy.
		return queryServices;
	}

	/** Mapping of each language (String) to the path (String) of a dictionary file, if existing. */
	public synchronized HashMap getDictionaries()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return dictionaries;
	}

	/** Checks if the given queryService is in the list of proposal services. */
	public synchronized boolean isProposalService(String name)
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		// This list holds the services whose CheckProposals property is absent or false.
		return proposalServices.contains(name);
	}

	/**
	 * Gets the list of stopwords in the cluster configuration file.
	 */
	public synchronized Iterator getStopwords() throws ClientException
	{
		if (stopwords == null)
		{
			// read stopwords files, if there is one
			try
			{
				Reader stopReader = this.config.getStopwordsReader();
				BufferedReader reader = new BufferedReader(stopReader);
				stopwords = new ArrayList();
				String word;
				while ((word = reader.readLine()) != null)
				{
					word = word.trim();
					// Lines are trimmed first. Blank lines and lines starting with "#" are
					// ignored.
					if (word.length() > 0 && !word.startsWith("#"))
					{
						stopwords.add(word);
					}

				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new ClientException("Unable to read the cluster stopwords configuration file.", e);
			}
		}
		return stopwords.iterator();
	}

	/** 
	 * Returns the list of report templates from the client properties.
	 */
	public synchronized Iterator getReportTemplates()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return reportTemplates.iterator();
	}

	/**
	 * Gets the client properties.
	 */
	protected synchronized Properties getClientProperties()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return clientProperties;
	}

	/**
	 * Gets the value for the given property key.
	 */
	protected synchronized String getClientProperty(String key)
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		if (clientProperties == null)
		{
			connect();
		}
		return clientProperties.getProperty(key);
	}

	/**
	 * Returns the ResourceManager to translate objects, may make remote call
	 * if not done yet throwing java.rmi.RemoteException,  
	 * java.net.MalformedURLException, 
	 * java.rmi.NotBoundException.
	 * Thread safe
	 */
	protected synchronized ResourceManager getResourceManager(String lang)
		throws RmiApiException, NotBoundException, RemoteException, MalformedURLException, ClientException, DataException
	{
		// This cache is replaced by connect(), so managers from an earlier api are not reused.
		ResourceManager res = (ResourceManager) resourceManagers.get(lang);
		if (res != null) return res;
		// init the global bundle if not loaded yet
		if (ResourceBundle.getResourceManager() == null)
		{
			// The global bundle is set up once, with the default-locale manager and the extra
			// locales, before any per-language manager is returned.
			ResourceBundle.init(
				getApi().getResourceManager(
					ResourceBundle.DEFAULT_LOCALE_OBJ),
				getApi().getClientProperty("calrevik.extraLocales"));
		}
		// The locale has an empty country, so only the language part is used.
		res = getApi().getResourceManager(new Locale(lang, ""));
		resourceManagers.put(lang, res);
		return res;
	}

	/**
	 * Returns a file-based ResourceManager, may throw error while reading configuration, 
	 * should be thread safe.
	 */
	protected synchronized ResourceManager getFileResourceManager(String bundleName, String baseDir) throws ConfigException
	{
		ResourceManager res = (ResourceManager) fileResourceManagers.get(bundleName);
		if (res != null) return res;
		// This reads clientProperties directly and does not connect first, so it needs an earlier
		// connect(). The cache key is the bundle name only, so a different baseDir for a cached
		// bundle is ignored.
		res =
			new FileResourceManager(baseDir, DEFAULT_EXTENSIONS, this.clientProperties.getProperty("calrevik.extraLocales"));
		((FileResourceManager) res).loadBundle(bundleName);
		fileResourceManagers.put(bundleName, res);
		return res;
	}

	/**
	 *
	 * Check the api for changes in parameters.
	 */
	protected synchronized void refresh()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		// A reconnect happens only when the stub returned by the lookup is a different object from
		// the one held.
		RmiApi api2 = lookupApi();
		//e.g. translations are new in the new api, def property changes
		if (api != api2)
		{
			api = null;
			connect();
		}
	}
	protected ClientConfig getConfig()
	{
		return config;
	}

	protected synchronized void checkTimeStamp()
		throws DataException, ClientException, RemoteException, MalformedURLException, NotBoundException
	{
		// Only the domain data is reloaded when the timestamp changes. Flags and client properties
		// stay as they are.
		long newTimeStamp = this.getApi().getDomainsTimeStamp();
		if (newTimeStamp != this.domainsTimeStamp)
			this.loadDomain();
	}
	//////////////////////////////////////////////// PRIVATE METHODS /////////////////////
	/**
	 * Looks up the RmiApi at the configured rmi URI.
	 */
	private RmiApi lookupApi() throws NotBoundException, MalformedURLException, RemoteException
	{
		URI uri = null;
		try
		{
			uri =
				new URI(
					"rmi",
					null,
					config.getHost(),
					config.getPort(),
					"/" + config.getServerPath(),
					null,
					null);
		}
		catch (URISyntaxException use)
		{
			// This rethrows the error as MalformedURLException, so callers only deal with the
			// exceptions Naming.lookup can throw.
			throw new MalformedURLException(use.getMessage());
		}
		return (RmiApi) Naming.lookup(uri.toString());
	}

	/**
	 * Looks up the api and loads the domains and the client properties.
	 */
	private void connect()
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException
	{
		// The api must be set first, because loadDomain and loadFlags both call it.
		api = lookupApi();
		loadDomain();
		loadFlags();
		resourceManagers = new Hashtable(2);
	}

	private void loadDomain() throws RemoteException, ClientException, DataException
	{
		// The timestamp is read before the hierarchy. A change made between the two calls then
		// shows up as a new timestamp on the next checkTimeStamp.
		this.domainsTimeStamp = this.api.getDomainsTimeStamp();
		//get the full domain
		DomainConfig cf = api.getDomainHierarchy();
		if (cf == null) throw new ClientException("Empty SystemDomain generated in the Controller!");
		// get the subdomain corresponding to the client 
		domain = cf.getRootDomain().getSubDomainFromName(config.getDomainName());
		if (domain == null)
			throw new ClientException(
				"Subdomain of name " + config.getDomainName() + " not found in the system domain!");
		// Load the overviews for all backend domains.
		loadBackends(domain);
		// always build an editableViewDomain
		editableDomain = createDefaultDomain();
	}
	private void loadBackends(Domain d)
	{
		/*
		 * Reads the overview ("client.overview", a list separated by commas or spaces)
		 * and the result icon ("client.resultIcon") of every backend.
		 */
		HashMap overviews = new HashMap();
		HashMap resultIcons = new HashMap();
		for (Enumeration e = d.getBackends(); e.hasMoreElements();)
		{
			Domain backendDomain = (Domain) e.nextElement();
			BackendInfo b = null;
			try
			{
				b = backendDomain.getBackendInfo();
			}
			catch (DataException ex)
			{
				ex.printStackTrace();
				// A backend whose info cannot be read is skipped. It gets no icon and falls back
				// to the default overview.
				continue;
			}
			String s = b.getCustomProperty("client.overview");
			String[] list = null;
			if (s == null)
			{
				list = getDefaultOverview();
			}
			else
			{
				list = parseList(s);
			}
			overviews.put(backendDomain.getInternalName(), list);
			//do the same with resultIcons
			s = b.getCustomProperty("client.resultIcon");
			if (s != null) resultIcons.put(backendDomain.getInternalName(), s);
		}
		this.overviews = overviews;
		this.resultIcons = resultIcons;
	}

	private String[] getDefaultOverview()
	{
		if (defaultOverview == null)
		{
			// "abstract, body" parses to {"abstract", "body"}. This one array is cached and shared
			// by every backend without its own overview.
			defaultOverview = parseList("abstract, body");
		}
		return defaultOverview;
	}

	private String[] parseList(String s)
	{
		ArrayList l = new ArrayList();
		// Commas and spaces are both delimiters, and empty tokens are dropped. For example, "a,,b
		// c" gives {"a", "b", "c"}.
		StringTokenizer tok = new StringTokenizer(s, ", ");
		while (tok.hasMoreTokens())
		{
			l.add(tok.nextToken());
		}
		String[] array = new String[l.size()];
		l.toArray(array);
		return array;
	}
	/**
	 * Builds a domain holding the non-backend subdomains of the client's domain.
	 */
	private EditableDomain createDefaultDomain() throws DataException
	{
		EditableDomain res = DomainConfig.newConfig().createNewDomain("defaultEndUserDomain");
		//add subdomain
		Enumeration e = domain.getSubDomains();
		int index = 0;
		// At most getMaxSubDomains() non-backend subdomains are added. Backend subdomains are
		// skipped and do not use up a slot or an index.
		while (e.hasMoreElements() && index < this.config.getMaxSubDomains())
		{
			Domain d = (Domain) e.nextElement();
			if (!d.isBackend())
			{
				res.addSubDomainAt(d, index);
				index++;
			}
		}
		return res;
	}

	/**
	 * add CLIR support
	 */
	private void loadFlags() throws ClientException, RemoteException
	{
		clientProperties = api.getClientProperties();
		if (clientProperties == null)
			throw new ClientException("Empty client properties!");

		String flagCLIR = clientProperties.getProperty("calrevik.CLIR.isCLIRSupported");
		// CLIR is off when the property is absent.
		if (flagCLIR == null)
			clirSupported = false;
		else
			clirSupported = BooleanUtil.parseBoolean(flagCLIR);

		String flagWA = clientProperties.getProperty("calrevik.WA.isWebAssistantEnabled");
		// The web assistant can only be enabled when CLIR is also supported.
		if (flagWA != null && clirSupported)
			webAssistantEnabled = BooleanUtil.parseBoolean(flagWA);
		else
			webAssistantEnabled = false;

		String flagCluster = clientProperties.getProperty("calrevik.CLUSTER.isSupported");
		// Cluster and profile support both default to true when their property is absent.
		if (flagCluster == null)
			clusterSupported = true;
		else
			clusterSupported = BooleanUtil.parseBoolean(flagCluster);

		String flagProfile = clientProperties.getProperty("calrevik.profile.isSupported");
		if (flagProfile == null)
			profileSupported = true;
		else
			profileSupported = BooleanUtil.parseBoolean(flagProfile);

		loadQueryService();
		loadReportTemplates();
	}
	private void loadQueryService() throws ClientException, RemoteException
	{
		// The client properties are fetched again, and the field is replaced with what the server
		// returns now.
		clientProperties = api.getClientProperties();
		if (clientProperties == null)
			throw new ClientException("Empty client properties impossible to initialize query Service !");

		// The collections are recreated on every load, so entries from an earlier configuration do
		// not remain.
		queryServices = new TreeMap();
		languages = new ArrayList();
		this.dictionaries = new HashMap();
		proposalServices = new ArrayList();
		int cpt = 1;

		this.queryServiceSupported =
			BooleanUtil.parseBoolean(clientProperties.getProperty("calrevik.QUERYSERVICE.isSupported"));

		String listOfServices = clientProperties.getProperty("calrevik.QUERYSERVICE.ServiceAvailable");
		// Without a service list, query services are off whatever isSupported says. Languages and
		// dictionaries stay empty, and queryServiceCount keeps its earlier value.
		if (listOfServices == null)
		{
			this.queryServiceSupported = false;
		}
		else
		{
			// Services are separated by commas, spaces or tabs.
			StringTokenizer stForService = new StringTokenizer(listOfServices, ", \t");
			while (stForService.hasMoreTokens())
			{
				String service_ = stForService.nextToken();
				// instance d'un service
				queryServices.put(new Integer(cpt++), service_);

				String s = clientProperties.getProperty("calrevik.QUERYSERVICE.CheckProposals." + service_);

				if (s == null || !BooleanUtil.parseBoolean(s))
				{
					proposalServices.add(service_);
				}
			}

			// For example, "spell, thes" gives {1=spell, 2=thes} and a count of 2.
			queryServiceCount = cpt - 1;

			String languages_ = clientProperties.getProperty("calrevik.QUERYSERVICE.LanguagesService");
			if (languages_ == null)
			{
				System.err.println(
					"ApplicationController: No query service LANGUAGE in client.conf, set language by defaut to english");
				languages.add("english");
				this.dictionaries.put("english", "/dictionary/english.dic");
			}
			else
			//construction du tableau des langues;
			{
				// Only commas separate languages, and tokens are not trimmed. Any spaces stay part
				// of the language name and of its Dictionary property key.
				StringTokenizer stForLangue = new StringTokenizer(languages_, ",");
				while (stForLangue.hasMoreTokens())
				{
					String lang = stForLangue.nextToken();
					languages.add(lang);

					String dico = clientProperties.getProperty("calrevik.QUERYSERVICE.Dictionary." + lang);
					if (dico != null)
					{
						this.dictionaries.put(lang, dico);
					}
				}
			}

			//monolanguage: look for global dictionary;
			String defaultLang  ="default";
			// The "default" dictionary is looked up whatever languages are listed.
			String dico = clientProperties.getProperty("calrevik.QUERYSERVICE.Dictionary." + defaultLang);
			if (dico != null)
			{
				this.dictionaries.put(defaultLang, dico);
			}

		}
	}
	/**
	 * Loads the list of available report templates from the client properties.
	 */
	private void loadReportTemplates() throws ClientException, RemoteException
	{
		this.clientProperties = api.getClientProperties();
		if (clientProperties == null)
			throw new ClientException("Empty client properties, unable to retrieve the list of mail reports!");

		String list = this.clientProperties.getProperty("calrevik.reportTemplates");
		reportTemplates = new ArrayList(5);
		// An absent property gives an empty list. Names are trimmed.
		StringTokenizer tok = new StringTokenizer(list == null ? "" : list, ",");
		while (tok.hasMoreTokens())
		{
			String name = tok.nextToken().trim();
			reportTemplates.add(name);
		}
	}
}

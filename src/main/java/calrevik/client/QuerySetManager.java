package calrevik.client;

import com.askonce.dlcc.ClusterManager;
import com.askonce.dlcc.ClusterManagerFactory;
import com.askonce.dlcc.text.Tokenizer;
import com.askonce.dlcc.text.TokenizerFactory;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import calrevik.data.Constraint;
import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.DataUtility;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.EditableDomain;
import calrevik.data.Query;
import calrevik.data.QueryInfo;
import calrevik.data.Result;
import calrevik.data.ScheduledQueryProperty;
import calrevik.data.CalrevikEvent;
import calrevik.rmiapi.LocalResultReceiver;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiConfigurationException;
import calrevik.rmiapi.RmiResultReceiverProxy;
import calrevik.rmiapi.RmiSession;
import calrevik.services.cluster.ClusterControl;
import calrevik.services.cluster.ClusterSupport;
import calrevik.util.Assert;
import calrevik.util.ClientConfig;
import calrevik.util.ConcatIterator;
import calrevik.util.ResourceManager;
import calrevik.util.StringUtil;

/** This class allows to set all the parameters of a query (including domains and constraints)
 * and then to carry out the search.
 This class implements LocalResultReceiver, which allows it to receive the results, the events
 and the completion notice of the search.
 */
public class QuerySetManager
    implements LocalResultReceiver
{

    private RmiResultReceiverProxy resultReceiver;

    /** This map contains the infos of the stored queries with the following structure (TreeMap)
     * (Long key (query uid), QueryInfo info).
     */
    private TreeMap queryInfos = null;

    private BasicClient client = null;
    private ClusterControl clusterControl = null;
    private ResourceManager resourceManager;
    private QueryControlImpl queryControl = null;
    private Waiter queryWatcher = null;
    private boolean clustersDisplayed;
    private boolean clusteringEnabled;
    private boolean historyEnabled;
    private boolean noStoredQueries;
    private boolean multilingualSearch;
    private int maxQueries = 0;
    private boolean emptyDomains = false;
    private String label = "Query";

/**
 * Constructor
 *
 * @param client BasicClient used to reach the server, must not be null
 * @throws ClientException
 * @throws RemoteException
 */
  public QuerySetManager(BasicClient client)
      throws ClientException, RemoteException
  {
    try
    {
      resultReceiver = new RmiResultReceiverProxy(this);
    }
    catch (RmiConfigurationException e)
    {
      throw new ClientException("Unable to configure RMI",e);
    }
    this.client = client;
    if (this.client==null)
      throw new ClientException("BasicClient should not be null!");

    // Read the system parameter
    String strMaxQueries = "10";
    try
    {
      strMaxQueries = this.client.getProperty("calrevik.user.maxQueriesInContext");
    }
    catch (Exception e) {} // If it fails, the default value is kept
    try
    {
      int maxQueriesTmp = Integer.parseInt(strMaxQueries);
      if (maxQueriesTmp>0)
        maxQueries = maxQueriesTmp;
      else
        maxQueries = 10;
    }
    catch (NumberFormatException e)
    {
      maxQueries = 10;
    }
  }

  /**
   * This method is used to retreive the most recent query set preferences.
   */
  public void initialize(boolean enableHistory, boolean enableClustering,
                         boolean enableMulitilingual, boolean disableStorage)
      throws
      RemoteException,
      RmiApiException,
      NotBoundException,
      MalformedURLException,
      LoginException,
      ClientException,
      DataException,
      IOException
  {
    // reset restores all flags to their defaults before the caller's choices are applied.
    reset();
    clusteringEnabled = enableClustering;
    historyEnabled = enableHistory;
    multilingualSearch=enableMulitilingual;
    noStoredQueries = disableStorage;
    if (!disableStorage)
    {
      loadQueryInfos();
      if (!queryInfos.isEmpty())
      { // Restore the stored queries
        restoreLastQuery();
      }
    }
    else // there is no stored query
      queryInfos = new TreeMap();
  }

  private String getLabel()
  {
    return label;
  }

  public void setLabel(String newLabel)
  {
    label = newLabel;
  }

  /**
   * Checks whether the id of the query passed as argument is the one of the curren query.
   */
  public boolean isCurrentQuery(long queryId)
  {
    if (queryControl==null)
      return false;
    else
      return queryControl.getQuery().getUid() == queryId;
  }

  /**
   * Applies the account settings (filtering level, language properties, query name,
   * cluster display and domains) to the current query.
   * @throws DataException
   * @throws NotBoundException
   * @throws RmiApiException
   * @throws MalformedURLException
   * @throws RemoteException
   */
  public void applyAccountSettings()
      throws NotBoundException,
             RemoteException,
             AccessException,
             MalformedURLException,
             RmiApiException,
             LoginException,
             ClientException,
             DataException,
             IOException
  {
    if (queryControl==null)
      return;
    AccountSettingManager accountSettingManager = client.getAccountSettingManager();

    // Relevance Score filtering level
    String strFilteringLevel = accountSettingManager.getPropAsString("FAVORITE_FILTERING_LEVEL");
    // An invalid account value leaves the level at 0 after the message is printed.
    int filteringLevel = 0;
    try
    {
      filteringLevel = ClientConfig.parseNonNegativeInt(strFilteringLevel);
    }
    catch (IllegalArgumentException e)
    {
      System.out.println("Unexpected value for FAVORITE_FILTERING_LEVEL in AccountSettingManager: "+
                         strFilteringLevel);
    }
    setFilteringLevel(filteringLevel);

    // Language and CLIR
    if(multilingualSearch)
    {
      setOptionalProperty2("IS_MULTILINGUAL_SEARCH_CLIR_PROP",accountSettingManager.getPropAsString("IS_MULTILINGUAL_SEARCH_CLIR_PROP"));
    }
    setOptionalProperty2("SOURCE_LANGUAGE_CLIR_PROP",accountSettingManager.getPropAsString("SOURCE_LANGUAGE_CLIR_PROP"));

    // Query Name
      setQueryName(getQuery().getUid(),getLabel()+"-"+getQuery().getQueryIndex());
      loadClustersDisplayed();

    // Domain
      Domain modifiableDomain = accountSettingManager.getModifiableDomain();
      Enumeration e = modifiableDomain.getSubDomains();
      Domain jspDomain = (Domain)e.nextElement();
      String[] jspDomainName = {jspDomain.getInternalName()};
      e = jspDomain.getBackends();
      Vector v = new Vector();
      while(e.hasMoreElements())
        v.add(((Domain) e.nextElement()).getInternalName());
      Vector[] vect = {v};
      try
      {
        setDomains(jspDomainName, vect);
      }
      catch (ClientException ee)
      {
        // Fall back on the first domain of the root domain
        jspDomain = (Domain) client.getRootDomain().getSubDomains().nextElement();
        jspDomainName[0] = jspDomain.getInternalName();
        e = jspDomain.getBackends();
        vect[0] = new Vector();
        while (e.hasMoreElements())
          vect[0].add(((Domain) e.nextElement()).getInternalName());
        setDomains(jspDomainName, vect);
      }
  }

  /**
   * Resets the query set.
   */
  public void reset()
  {
    // finalize destroys and drops the cluster controller.
    finalize();
    queryControl = null;
    // Threads blocked on the old query are woken before the watcher is discarded, so they do not
    // wait forever.
    if(queryWatcher!=null)
      queryWatcher.wakeAll();
    queryWatcher = null;
    clustersDisplayed = false;
    clusteringEnabled = false;
    historyEnabled = true;
    multilingualSearch = false; // default = false;
    noStoredQueries = true; // default yes
    queryInfos = null;
    emptyDomains = false;
  }

  /**
   * Returns true if there are some results for the query associated to the QuerySetManager.
   */
  public boolean hasResults()
  {
    // A stored query can already have results
    if (queryControl==null ||
        queryControl.getQuery()==null)
      return false;
    else if (queryControl.getQuery().getNbrResults()>0)
      return true;
    else
      return queryControl.getStatus()>1;
  }

  /**
   * Add a list of constraints to the query.
   * A query is created first if there is none.
   * @param cs Enumeration of Constraint objects to add to the query
   */
  public void addConstraints(Enumeration cs)
      throws NotBoundException,
             RemoteException,
             java.io.IOException,
             MalformedURLException,
             RmiApiException,
             LoginException,
             ClientException,
             DataException,
             AccessException
  {
    // Unlike addConstraint, these constraints are neither validated nor preceded by stopping a
    // search.
    if (queryControl==null)
      createQuery();
    while(cs.hasMoreElements())
      {
        Constraint c = (Constraint)cs.nextElement();
        String name = c.getName();
        int op = c.getOp();
        String value = c.getValue();
              queryControl.addConstraint(name, op, value);
      }
  }

  /**
   * Add a constraint to the query.
   * @param attribute Name of the restricted attribute
   * @param op The operator to apply on the attribute
   * @param value The reference value to which the attribute must be compared
   * @return true if the constraint is valid and has been added.
   */
  public boolean addConstraint(String attribute, String op, String value)
      throws NotBoundException,
             RemoteException,
             AccessException,
             MalformedURLException,
             RmiApiException,
             LoginException,
             ClientException,
             DataException,
             IOException
  {
    boolean b = true;
    // The query is created before validation, so an invalid constraint still leaves a new query
    // behind.
    if (queryControl==null)
      createQuery();
    b = DataUtility.validate( attribute, DataUtility.getOpFromName(op), value);
    if(b)
    {
      // A running search is stopped before the constraint set changes.
      if(isSearching())
        stopSearch2();
      queryControl.addConstraint(attribute, op, value);
    }
    return b;
  }

  /**
   * Retreives an enumeration on the constraints of the current query of
   * the Query Set.
   * @return null if there is no query yet associated with the QuerySetManager.
   */
  public Enumeration getConstraints2()
  {
    if (queryControl==null)
      return null;
    else
      return queryControl.getQuery().getConstraints();
  }

  /**
   * Remove a constraint to the query.
   * @param name Name of the restricted attribute
   */
  public void removeConstraint(String name)
      throws
        RemoteException,
        RmiApiException,
        NotBoundException,
        MalformedURLException,
        LoginException,
        IOException,
        ClientException,
        DataException
  {
    if (queryControl==null)
      return;
    if(isSearching())
      stopSearch2();
    queryControl.delConstraint(name);
  }

  /**
   * clears all constraints.
   */
  public void clearConstraints()
      throws
        RemoteException,
        RmiApiException,
        NotBoundException,
        MalformedURLException,
        LoginException,
        IOException,
        ClientException,
        DataException
  {
    if (queryControl==null)
      return;
    if(isSearching())
      stopSearch2();
    queryControl.clearConstraints();
  }

  public Enumeration getAttributes(boolean multiselect, boolean operators, boolean sortable,
                                   boolean searchable)
  {
    if (queryControl!=null)
      return queryControl.getAttributes(multiselect, operators, sortable, searchable).elements();
    else
      return null;
  }

  /**
   * Set the domain  of the recherche  based on the domain names.
   * @param domainNames The array of domain names to add to the selection.
   * @param backendNames The array of backend names to add to the selection.
   *
   * If a search is already in progress, it is stopped before the domain is changed.
   */
  public void setDomains(String[] domainNames, Vector[] backendNames)
      throws
         NotBoundException,
         RemoteException,
         AccessException,
         MalformedURLException,
         RmiApiException,
         LoginException,
         ClientException,
         DataException,
         IOException
  {
    if (domainNames==null || domainNames.length==0)
      throw new ClientException("Empty domain build.");

    DomainConfig dc              = DomainConfig.getConfig (-4611686018427387904L);
    Domain       root            = client.getRootDomain();
    if (root==null)
      throw new ClientException("Recovers empty JSPDomain");

    EditableDomain customDomain  = dc.createNewDomain(DataConstants.DEFAULT_CUSTOM_DOMAIN_NAME);

    for(int i = 0; i<domainNames.length; i++)
    {
      Domain domain =root.getSubDomainFromName(domainNames[i]);
      if (domain==null)
        throw new ClientException("Impossible to recover the following domain: "+domainNames[i]+" in JSP Domains");
      try
      {
        // When backendNames is given, a domain is only added if its slot holds a non-empty Vector.
        // It is then rebuilt as a new domain of the same name holding just those backends. Domains
        // without such a slot are left out of the selection entirely.
        if(backendNames!=null)
        {
          if(i<backendNames.length && backendNames[i]!=null && backendNames[i].size()>0)
          { // then the ith element of the next array is a sub domain of domainNames[i]
            EditableDomain edomain = dc.createNewDomain(domainNames[i]);
            for(int j=0; j<backendNames[i].size(); j++)
            {
              // Backends are looked up from the root, not under domainNames[i]. An unknown backend
              // throws a ClientException, which is not caught below, so the whole call fails and
              // the query's domain is left unchanged.
              Domain bDsubDomain = root.getSubDomainFromName((String)backendNames[i].elementAt(j));
              if (bDsubDomain==null)
                throw new ClientException("Impossible to recover the backend ["+backendNames[i].elementAt(j)+"] in JSP Domains");
              edomain.addSubDomainAt(bDsubDomain, edomain.getSubDomainsCount());
            } // Then the domain
            customDomain.addSubDomainAt(edomain, customDomain.getSubDomainsCount());
          }
        }
        else
          customDomain.addSubDomainAt(domain, customDomain.getSubDomainsCount());
      }
      catch(DataException e)
      {
        // Domains that cannot be added are skipped.
      }
    }

    // Then we make it the domain of the current query
    if(queryControl==null)
      createQuery();
    if(isSearching())
      stopSearch2();
    // Update the query domain
    queryControl.setDomain(customDomain);
    emptyDomains = false;
  }

/**
   * Set the domain  of the search based on the domain names.
   * @param domains The array of domain names to add to the selection.
   */
  public void setDomainsByName(String[] domains)
      throws
        NotBoundException,
        RemoteException,
        AccessException,
        MalformedURLException,
        RmiApiException,
        LoginException,
        ClientException,
        DataException,
        IOException
  {
    // A null backend array adds each named domain whole.
    setDomains(domains, null);
  }

  /**
   * Retreives an enumeration of the domains currently selected for the search.
   * @return Enumeration of the domains currently selected
   * @return null if there is no query yet associated with the QuerySetManager
   */
  public Enumeration getSelectedDomains()
  {
    if (queryControl==null)
      return null;
    else
    {
      Domain collection = queryControl.getDomainSelection();
      // A single backend selection is wrapped in a one-element enumeration.
      if (collection.isBackend())
      {
        Vector v = new Vector(1);
        v.addElement(collection);
        return v.elements();
      }
      else
        return collection.getSubDomains();
    }
  }

  /**
   * Returns the filtering level of the current query.
   * @return 0 if there no query yet associated with the QuerySetManager.
   */
  public int getFilteringLevel()
  {
    if (queryControl==null)
      return 0;
    else
      return queryControl.getFilteringLevel();
  }

  /**
   * Set a filtering level on the current query, if any.
   */
  public void setFilteringLevel(int level)
      throws DataException
  {
    if (queryControl==null)
      return;
    queryControl.setFilteringLevel(level);
  }

  /**
   * Return the associated Query object.
   * @return null if there no query yet associated with the QuerySetManager.
   */
  public Query getQuery()
  {
    if (queryControl==null)
      return null;
    else
      return queryControl.getQuery();
  }

  public Date getLastQueryDate()
  {
    if (queryControl==null)
      return null;
    else
      return queryControl.getLastQueryDate();
  }

  public int getNbrNewResults()
  {
    if (queryControl==null)
      return 0;
    else
      return queryControl.getNbrNewResults();
  }

  /**
    * Return the uid of the current query.
    * @return 0 if there no query yet associated with the QuerySetManager.
    */
  public long getQueryUid()
  {
    if (queryControl!=null && queryControl.getQuery()!=null)
      return queryControl.getQuery().getUid();
    else return 0;
  }

  /**
   * Return the value of the property defined by its name.
   * Synchronized on the query control.
   * @return null if there no query yet associated with the QuerySetManager.
   */
  public String getOptionalProperty2(String name)
  {
    if (queryControl==null)
      return null;
    else
    {
      synchronized (queryControl)
      {
        return queryControl.getQuery().getOptionalProperty(name);
      }
    }
  }

  /**
   * Set the value for the optional property.
   * Does nothing if there no query yet associated with the QuerySetManager.
   */
  public void setOptionalProperty2(String name, String value)
  {
    if (queryControl==null)
      return;
    else
    {
      synchronized (queryControl)
      {
        queryControl.getQuery().setOptionalProperty(name, value);
      }
    }
  }

  /**
   * Retreives the value of a property associated with the current query.
   * @param name Name of the property
   * @return value of the property
   */
  public Serializable getProp(String name)
      throws
      ClientException
  {
    if (queryControl==null)
      return null;
    else
    {
      synchronized (queryControl)
      {
        try
        {
          return queryControl.getProp(name);
        }
        catch(IOException e)
        {
          throw new ClientException("Failed to retreive the query property ["+name+"] from the Query Control.");
        }
      }
    }
  }

  /**
   * Sets the value of a given property associated with the current query.
   * @param name Name of the property
   * @param value of the property
   */
  public void setProp(String name, Serializable value)
  {
    if (queryControl==null)
      return;
    else
    {
      synchronized (queryControl)
      {
        queryControl.setProp(name, value);
        queryControl.flagAsModified();
      }
    }
  }

  /**
   * Removes the value of a given property associated with the current query.
   * @param name Name of the property
   */
  public void removeProp(String name)
  {
    if (queryControl==null)
      return;
    else
    {
      synchronized (queryControl)
      {
        queryControl.removeProp(name);
        queryControl.flagAsModified();
      }
    }
  }

  /**
   * Retreive the name of a query.
   * If query infos are loaded, the name stored in the QueryInfo object is returned.
   * Otherwise the name is requested from the Query Control of the current query.
   *
   *@param queryId UID of the query
   *@return The name of this specific query, or null if it is unknown.
   */
  public String getQueryName(long queryId)
  {
    // Once infos are loaded, only the map is consulted. A uid missing from it gives null, even for
    // the current query.
    if(queryInfos!=null && !queryInfos.isEmpty())
    {
      QueryInfo qi = (QueryInfo) queryInfos.get(new Long(queryId));
      if (qi==null)
        return null;
      else
        return qi.getName();
    }
    else if (queryControl!=null && queryControl.getQuery().getUid()==queryId)
      return queryControl.getName();
    else
      return null;
  }

  /**
   * Sets the name of the current query.
   *
   * @param qUid long UID of the query
   * @param name String New name of the query
   */
  public void setQueryName(long qUid, String name)
  {
    if (queryControl==null)
      return;
    else
    {
      synchronized (queryControl)
      {
        if (queryControl.getQuery().getUid()!=qUid)
          return;
        queryControl.setName(name);
        updateQueryInfo(queryControl);
      }
    }
  }

  /**
   * @param queryId uid of a query
   * @return the QueryInfo object corresponding to the queryId
   */
  public QueryInfo getQueryInfo(long queryId)
  {
    // Same rule as getQueryName: a non-empty map is authoritative.
    if (queryInfos!=null && !queryInfos.isEmpty())
      return (QueryInfo) queryInfos.get(new Long(queryId));
    else if (queryControl!=null && queryControl.getQuery().getUid()==queryId)
    {
      return queryControl.getQueryInfo();
    }
    else
      return null;
  }

  /**
   * Allows to know if the query associated with the queryId is a scheduled query.
   * @param queryId long
   * @return bool
   */
  public boolean isQueryScheduled(long queryId)
  {
    if (queryInfos!=null && !queryInfos.isEmpty())
    {
      QueryInfo qi = (QueryInfo) queryInfos.get(new Long(queryId));
      if (qi==null)
        return false;
      else
        return qi.isScheduled();
    }
    else
      return false;
  }

  /**
   * Returns scheduling info concerning the current query.
   * @return ScheduledQueryProperty
   */
  public ScheduledQueryProperty getScheduledQueryProp()
  {
    // Scheduling is unavailable when stored queries are disabled.
    if (queryControl==null || noStoredQueries)
      return null;
    else
      return queryControl.getScheduledQueryProp();
  }

  /**
   * Set scheduling info on the query.
   * @param sqp ScheduledQueryProperty
   *
   */
  public void setScheduledQueryProp(ScheduledQueryProperty sqp)
  {
    if (queryControl==null || noStoredQueries)
      return;
    queryControl.setScheduledQueryProp(sqp);
    queryControl.modifiedScheduledQueryProp();
    updateQueryInfo(queryControl);
  }

  /**
   * Remove scheduling info on the query.
   */
  public void removeScheduledQueryProp()
  {
    if (queryControl==null || noStoredQueries)
      return;
    queryControl.removeScheduledQueryProp();
    queryControl.modifiedScheduledQueryProp();
    updateQueryInfo(queryControl);
  }

  /**
   * Retreive the set of queryInfos loaded in the QuerySetManager.
   * @return A clone of the TreeMap containing all queryInfos
   */
  public SortedMap getQueryInfos()
  {
    if (queryInfos==null)
      return null;
    else
      return (TreeMap) queryInfos.clone();
  }

  /**
   * Set the query with the given UID as current query.
   * 1- First check if this is the current query.
   * 2- If this is not the case then loads the stored query corresponding to this UID
   * @param queryId UID of the selected queryInfo from the queryInfos list.
   * @return true if the query was successfully loaded
   * @throws ClientException
   * @throws RemoteException
   */
  public boolean loadQuery(long queryId)
      throws
        ClientException,
        RemoteException,
        NotBoundException,
        RmiApiException,
        MalformedURLException,
        LoginException,
        DataException,
        IOException
  {
    if(queryControl!=null && queryControl.getQuery()!=null && queryControl.getQuery().getUid()==queryId)
      return true;
    else if (!client.isLoggedIn())
      return false;
    else
    {
      if (queryControl!=null && client.isLoggedIn())
      {
        // Either branch saves the current query before switching: stopSearch2 stops the search and
        // then saves.
        if(isSearching())
          stopSearch2();
        else
          saveQuery();
      }
      // then do the load query
      QueryInfo qi = (QueryInfo) queryInfos.get(new Long(queryId));
      if (qi == null)
        throw new ClientException("Impossible to load a query that does not belong to the query Id List (1). Requested query: " + queryId);
      // We make sure that this query is really part of the stored queries at server side also.
      boolean queryExists = false;
      long[] queryIds;
      try
      {
        queryIds = client.getRmiApi().listStoredQueryIds(client.getSession());
      }
      catch(RemoteException e)
      {
        client.refreshSession();
        queryIds = client.getRmiApi().listStoredQueryIds(client.getSession());
      }

      for(int i=0;i<queryIds.length;i++)
      {
        if (queryIds[i]==queryId)
        {
          queryExists = true;
          break;
        }
      }

      if (!queryExists)
        throw new ClientException("Impossible to load a query that does not belong to the query Id List (2). Requested query: " + queryId);
      else
      {
        loadStoredQuery(queryId);
        // Returns true only if the query control restored by the server callback carries the
        // requested uid.
        return queryControl!=null && queryControl.getQuery().getUid()==queryId;
      }
    }
  }

  /**
   * Private technical method that makes the call to load the stored query
   * and then manages its status:
   * 1- a query with status 3 or 4 is stopped
   * 2- a query with a status other than 0, 1, 5, 6 or 8 is reinitialized
   * Then the query info and the domain tree of the query are restored.
   *
   * @throws NotBoundException
   * @throws RemoteException
   * @throws ClientException
   * @throws DataException
   * @throws IOException
   */
  private void loadStoredQuery(long queryId)
      throws
      NotBoundException,
      RemoteException,
      MalformedURLException,
      ClientException,
      DataException,
      LoginException,
      IOException,
      RmiApiException
  {
    // Old clusters are dropped so they are not mixed with results of the query being loaded.
    if(hasClusterControl()){
      getClusterControl().reset();
    }
    RmiApi rmiApi;
    // On a RemoteException the session is refreshed and the call is retried exactly once; a second
    // failure propagates to the caller. The same pattern is used for every server call in this
    // class.
    try
    {
      rmiApi = client.getRmiApi();
      rmiApi.loadStoredQuery(queryId, resultReceiver, client.getSession());
    }
    catch (RemoteException e)
    {
      client.refreshSession();
      rmiApi = client.getRmiApi();
      rmiApi.loadStoredQuery(queryId, resultReceiver, client.getSession());
    }
    // The query control is set by queryRestored()
    if (queryControl==null)
      throw new ClientException("Failed to load the query '"+queryId+"'.");

    int queryStatus = queryControl.getStatus();
    if ( queryStatus == 3
      || queryStatus == 4)
    {
      queryControl.stopping();
      try{
      rmiApi.stopSearch(queryControl.getQuery().getUid(), client.getSession());
      }
      catch(RemoteException e)
      {
        client.refreshSession();
        rmiApi = client.getRmiApi();
        rmiApi.stopSearch(queryControl.getQuery().getUid(), client.getSession());
      }
      queryControl.stopped();
    }

    // queryStatus still holds the value read before stopping. So a query that was at status 3 or 4
    // is always reinitialised as well; only statuses 0, 1, 5, 6 and 8 keep their state.
    if ( queryStatus != 5
      && queryStatus != 0
      && queryStatus != 1
      && queryStatus != 6
      && queryStatus != 8)
      queryControl.reinit();
    updateQueryInfo(queryControl);

    // The query is now loaded, restore a domain tree based on the
    // selection of this query
    restoreDomains();
  }

  /**
   * Restore domain tree based on the domain selection of the queryControl object.
   * If none of the selected backends can be found any more, the domains are flagged as empty.
   */
  private void restoreDomains()
      throws
      DataException,
      ClientException,
      NotBoundException,
      IOException,
      RemoteException,
      MalformedURLException
  {
    // This maps each level-one domain name to a Vector of its selected backend names. The TreeMap
    // orders the domains alphabetically, and setDomains receives them in that order. For example,
    // b1 under A, b2 under B and b3 under A give {A:[b1,b3], B:[b2]}.
    TreeMap treeDomain = new TreeMap(); // Build the selectionTree for this queryControl
    Domain root = client.getRootDomain();
    Domain qDomainSelection = queryControl.getDomainSelection();
    Enumeration enel = qDomainSelection.getBackends();
    groupBackends(root, enel, treeDomain);
    int subDomains = treeDomain.keySet().size();
    if(subDomains>0)
    {
      emptyDomains = false;
      String[] bds_up = new String[subDomains];
      Vector[] bds_vect_up = new Vector[subDomains];
      Iterator it = treeDomain.keySet().iterator();
      for(int i=0;i<bds_up.length;i++)
      {
        // Keys are read through the same iterator as the array is filled, so bds_up[i] and
        // bds_vect_up[i] always belong together.
        bds_up[i] = it.next().toString();
        bds_vect_up[i] = (Vector)treeDomain.get(bds_up[i]);
      }
      try{
        setDomains(bds_up,bds_vect_up);
      }
      catch(Exception e) {
        throw new ClientException("Error while restoring query domains.",e);
      }
    }
    else  // When all subdomains were removed in the mean time
      emptyDomains = true;
  }

  /**
   * Groups the backend names by the name of their parent domain.
   * @param source Domain
   * @param enel Enumeration of backends
   * @param selectionTree TreeMap
   */
  private void groupBackends(Domain source, Enumeration enel, TreeMap selectionTree)
  {
    if(enel!=null)
    {
      while(enel.hasMoreElements())
      {
        String element = ((Domain)enel.nextElement()).getInternalName();
        String parentName = findParentDomain(source,element);
        // Backends that were removed in the mean time have no parent
        if(parentName!=null)
        {
          putMultiValue(selectionTree,parentName,element);
        }
      }
    }
  }

  /**
   * Private method that helps filling treeDomain
   * @param map Map to fill
   * @param key String
   * @param value String
   */
  private void putMultiValue(Map map,String key,String value)
  {
    // Values in the map must be Vectors. A backend seen twice for the same parent is added twice.
    Object currentValue = map.get(key);
    if(currentValue==null)
    {
      Vector vect = new Vector();
      vect.add(value);
      map.put(key,vect);
    }
    else
      ((Vector)currentValue).add(value);
  }

  /**
   * @param root Domain
   * @param backendName String
   * @return String
   */
  private String findParentDomain(Domain root, String backendName)
  {
    // Only two levels are searched: the direct sub-domains of root and their direct children. The
    // first level-one domain that contains the backend wins.
    if(root!=null && backendName!=null)
    {
      Enumeration enel = root.getSubDomains();
      while(enel.hasMoreElements())
      {
        Domain domain = (Domain) enel.nextElement(); // level 1
        Domain subDomain = domain.getSubDomainFromName(backendName); // level 2
        if(subDomain!=null) // The domain was not removed in the mean time
          return domain.getInternalName();
      }
      return null;
    }
    else return null;
  }

  /**
    * Creates a new query and makes it the current query.
    * @throws ClientException
    * @throws RemoteException
    */
  public void createQuery()
      throws
         ClientException,
         RmiApiException,
         RemoteException,
         AccessException,
         MalformedURLException,
         LoginException,
         NotBoundException,
         DataException,
         IOException
  {
    // Clean cluster objects.
    if(hasClusterControl()){
      getClusterControl().reset();
    }
    // The number of queries is only checked when the user is logged in
    int currentQueriesNbr = queryInfos == null ? 0 : queryInfos.size();
    // The limit is only enforced for a logged-in user, and it counts the entries in queryInfos,
    // which include the current query. For example, with maxQueries = 10 and ten stored infos, an
    // eleventh query is refused even before the old current query is dropped.
    if (client.isLoggedIn() && currentQueriesNbr >= maxQueries)
      throw new ClientException("Too many queries created. Max queries is set to " + maxQueries);

    long queryId = client.generateQueryId();
    // The previous query is stopped and saved by stopSearch2, then flagged as deleted, and its
    // cluster controller is destroyed before the new control replaces it.
    if(queryControl!=null && queryControl.getQuery()!=null)
    { // Stop previous search.
      stopSearch2();
      queryControl.deleted();
      finalize(); // i.e. clear the cluster!!
    }

    // The query control must be assigned before applyAccountSettings runs. Otherwise that method
    // returns at once, and the setDomains call inside it would create yet another query.
    queryControl = new QueryControlImpl(null,queryId,null);
    queryWatcher = new Waiter(queryControl);
    synchronized(queryControl)
    {
      // This sets the filtering level, the language properties, the name (label plus query index,
      // e.g. "Query-3") and the account domains on the freshly created query, all while holding
      // its lock.
      applyAccountSettings();
      // With storage disabled, the map is replaced, so it only ever lists the current query. The
      // size used for the limit check was read before this reset.
      if(noStoredQueries)
        queryInfos = new TreeMap();
      updateQueryInfo(queryControl);
    }
  }

  /**
   * Perform the search.
   * If an error is encountered then a ClientException is thrown
   * @throws ClientException if not used properly
   */
  public void search2()
      throws
        ClientException,
        RmiApiException,
        RemoteException,
        AccessException,
        MalformedURLException,
        LoginException,
        NotBoundException,
        DataException,
        IOException
  {
    // Clean cluster objects.
    if(hasClusterControl()){
      getClusterControl().reset();
    }

    Query query = null;
    if(queryControl==null)
      throw new ClientException("No query defined! Please use QuerySetManager.newQuery()!");
    else
    {
      synchronized(queryControl)
      {
        query = queryControl.getQuery();
        if(query == null )
          throw new ClientException("No query defined! Please use QuerySetManager.newQuery()!");
        else if(query.getNbrConstraints() == 0)
          throw new ClientException("No constraint defined! Please use QuerySetManager.addConstraints()!");
        else if(query.getDomainSelection() == null)
          throw new ClientException("No domain defined! Please use QuerySetManager.setDomains()!");
        // The query is saved before the search starts.
        saveQuery();
        // Refine Results or not
        String refinedResults = client.getProperty("calrevik.query.refineResults");
        // If the property is missing, results are refined, meaning existing results are kept. Any
        // value that parses as false clears them before the new search.
        if (refinedResults==null)
          refinedResults = "true";
        if (!ClientConfig.parseBoolean(refinedResults))
          refreshResults();
        queryControl.starting();
        queryControl.started();
      }
    }
    // The remote search call is made after the query control's lock is released, so callbacks that
    // lock it are not held up by it.
    client.getRmiApi().search(query, resultReceiver, true, client.ensureSession());
  }

  /**
   * Saves the query on the server.
   *
   * @throws ClientException
   * @throws RemoteException
   * @throws NotBoundException
   * @throws RmiApiException
   * @throws MalformedURLException
   */
  public void saveQuery()
      throws
      ClientException,
      DataException,
      NotBoundException,
      MalformedURLException,
      RemoteException,
      RmiApiException,
      LoginException,
      IOException
  {
    if(client.isLoggedIn() && queryControl!=null && queryControl.getQuery()!=null)
    {
      // Nothing is written unless the user is logged in, a query exists and needsFinalSaving
      // reports pending changes.
      if (queryControl.needsFinalSaving())
      {
        if(isSearching())
        {
          stopSearchAndSave(true);
        }
        else
        {
          try
          {
            client.getRmiApi().saveStoredQuery(queryControl, client.getSession());
          }
          catch (RemoteException e)
          {
            client.refreshSession();
            client.getRmiApi().saveStoredQuery(queryControl, client.getSession());
          }
        }
      }
    }
  }

  /**
   * Stops the search for the current query and saves it.
   * @throws RemoteException
   * @throws RmiApiException
   * @throws NotBoundException
   * @throws ClientException
   * @throws DataException
   */
  public void stopSearch2()
      throws
        RemoteException,
        RmiApiException,
        NotBoundException,
        MalformedURLException,
        LoginException,
        IOException,
        ClientException,
        DataException
  {
    stopSearchAndSave(true);
  }

  /**
   * Stops the search for the current query.
   * @param save whether the query is saved afterwards
   * @throws RemoteException
   * @throws RmiApiException
   * @throws NotBoundException
   * @throws ClientException
   * @throws DataException
   */
  public void stopSearchAndSave(boolean save)
      throws
        RemoteException,
        RmiApiException,
        NotBoundException,
        MalformedURLException,
        LoginException,
        IOException,
        ClientException,
        DataException
  {
    if (queryControl!=null)
    {
      synchronized (queryControl)
      {
        int status = queryControl.getStatus();
        // Only statuses 3 and 4 are stopped on the server; for other statuses this step does
        // nothing on the server.
        if(status==3||status==4)
        {
          queryControl.stopping();
          try
          {
            client.getRmiApi().stopSearch(queryControl.getQuery().getUid(), client.ensureSession());
          }
          catch(RemoteException e)
          {
            client.refreshSession();
            client.getRmiApi().stopSearch(queryControl.getQuery().getUid(), client.ensureSession());
          }
          queryControl.stopped();
          updateQueryInfo(queryControl);
        }
        // Waiters are woken for every status, including ones not stopped here.
        queryWatcher.wakeAll(); // because some threads may wait on the query
        // Clustering is completed for any status other than 0 and 1, once the cluster controller
        // is ready.
        if (status!=0 && status != 1 && isClusterReady()){
          // Complete the last cluster data
          getClusterControl().complete();
        }
      }
    }
    // Saving happens after the lock on the query control has been released.
    if (save)
      saveQuery();
  }

  /**
   * Delete the current query.
   * The query is stopped, removed from the query infos and deleted on the server
   * when the user is logged in.
   */
  public void deleteQuery()
      throws
        ClientException,
        RmiApiException,
        RemoteException,
        NotBoundException,
        MalformedURLException,
        DataException,
        LoginException,
        RemoteException,
        IOException
  {
    // Clean cluster objects.
    if(hasClusterControl()){
      getClusterControl().reset();
    }

    if(queryControl==null || queryControl.getQuery()==null)
      return;
    else
    {
      // The query is stopped and saved before it is removed locally and on the server.
      stopSearch2();
      if(queryInfos!=null)
        queryInfos.remove(new Long(getQueryUid()));
      if(client.isLoggedIn())
      {
        try
        {
          // getQueryUid still reads the current query here; queryControl is only cleared
          // afterwards.
          client.getRmiApi().deleteStoredQuery(getQueryUid(), client.getSession());
        }
        catch(RemoteException e)
        {
          client.refreshSession();
          client.getRmiApi().deleteStoredQuery(getQueryUid(), client.getSession());
        }
      }
      // Set queryControl to null
      queryControl = null;
      // Threads waiting on the deleted query are released.
      queryWatcher.wakeAll();
      queryWatcher = null;
      return;
    }
  }


  /**
   * Flags the current query as modified.
   */
  public void markModified()
  {
    if (null != queryControl) {
      queryControl.flagAsModified();
    }
  }

  /**
   * Stores the relevant attributes as an optional property of the query
   * and saves the query when no search is running.
   */
  public void setRelevantAttributes(String relevantAttributes)
      throws
      ClientException,
      DataException,
      NotBoundException,
      MalformedURLException,
      RemoteException,
      RmiApiException,
      LoginException,
      IOException
  {
    setOptionalProperty2("relevantAttributes", relevantAttributes);
    markModified();
    // While a search runs, the change is only flagged, not saved.
    if(!isSearching())
      saveQuery();
  }

  public String getRelevantAttributes()
  {
    return getOptionalProperty2("relevantAttributes");
  }

  /**
   * Initializes default relevant attributes
   *
   */
  public void initDefaultRelevantAttributes()
  {
    if(!isClusteringEnabled())
    {
      return;
    }
    String relevantAttributes = getOptionalProperty2("relevantAttributes");
    String value = null;
    // Defaults are only set when no value exists yet. Spaces are stripped, e.g. "title, abstract,
    // body, collection" becomes "title,abstract,body,collection".
    if (null == relevantAttributes)
    {
      try
      {
        value = client.getProperty("calrevik.CLUSTER.defaultRelevantAttributes");
      }
      catch (Exception e)
      {
      }
      finally {
        if (null == value)
          value = "title, abstract, body, collection";
      }
      // White spaces are removed.
      setOptionalProperty2("relevantAttributes", StringUtil.removeChar(value,' '));
    }
  }

  /**
   * Return the result specified by the index of the result.
   * Synchronized on the query control.
   *
   *@param i int
   *@return Result
   */
  protected Result getResultAt2(int i)
      throws DataException
  {
    if(queryControl==null)
      return null;
    else
    {
      synchronized(queryControl)
      {
        if(queryControl.getQuery()==null)
          return null;
        else
        {
          return queryControl.getQuery().getResultAt(i);
        }
      }
    }
  }

  public int getNbrResults2()
  {
    if(queryControl==null)
      return 0;
    else
    {
      synchronized(queryControl)
      {
        if(queryControl.getQuery()==null)
          return 0;
        else
        {
          return queryControl.getNbrResults();
        }
      }
    }
  }

  /**
   * Returns the results of the current query sorted on the given attribute.
   */
  public Enumeration getResults2(String sort, int percent)
      throws
        ClientException
  {
    System.out.println("DEPRECATED QuerySetManager:results("+sort+")");
    if(queryControl==null)
      throw new ClientException("No query defined! Please use QuerySetManager.newQuery()!");
    else
    {
      synchronized (queryControl)
      {
        if(sort!=null)
        {
          ResultSorter rs;
          // "selection" sorts by relevance. Date and score sort in descending order; other
          // attributes keep the sorter's default order.
          if(sort.equals("selection"))
            rs = new ResultSortedByRelevant();
          else
          {
            rs = new ResultSortedByAttrib(sort);
            if(sort.equals(DataConstants.DATE_ATTRIBUTE_LABEL) || sort.equals(DataConstants.SCORE_ATTRIBUTE_LABEL))
              rs.setAscendantOrder(false);
          }
          // The cluster view ignores percent.
          if (isClusterView()){
            return getClusterResults(rs);
          }
          else{
               return getBackendResults(rs, percent);
          }
        }
        else
          return getBackendResults(null, percent);
      }
    }
  }

  /**
   * @param resultSorter ResultSorter
   * @param percent int
   * @return Enumeration
   *
   * @throws ClientException
   */
  public Enumeration getSortedResults(ResultSorter resultSorter, int percent)
      throws ClientException
  {
    if(queryControl==null)
      throw new ClientException("No query defined! Please use QuerySetManager.newQuery()!");
    else
    {
      synchronized (queryControl)
      {
        if (isClusterView())
          return getClusterResults(resultSorter);
        else
            return getBackendResults(resultSorter, percent);
      }
    }
  }
  /**
   * Returns all the results of the current query.
   */
  public Enumeration getAllResults(int percent)
      throws ClientException
  {
    return getSortedResults(null, percent);
  }

  /**
   * Refresh the results of the current query.
   * @throws ClientException
   * @throws RemoteException
   * @throws NotBoundException
   * @throws RmiApiException
   * @throws MalformedURLException
   */
  public void refreshResults()
    throws
      ClientException,
      DataException,
      NotBoundException,
      MalformedURLException,
      RemoteException,
      RmiApiException,
      LoginException,
      IOException
  {
    // Clean the results of the query
    if(queryControl!=null)
      queryControl.clearResults();
    saveQuery();
    updateQueryInfo(queryControl);
  }

  private void updateQueryInfo(QueryControl queryControl)
  {
    // The info is stored under the query's Long uid and replaces any earlier entry. Nothing is
    // recorded when queryInfos is null.
    if(queryInfos!=null) // The user has stored query capabilities
      queryInfos.put(new Long(queryControl.getQuery().getUid()),queryControl.getQueryInfo());
  }

  /**
   * Returns whether the user is logged in and the current query is scheduled.
   * @return boolean
   *
   */
  public boolean isScheduled()
  {
    boolean loggedIn = false;
    // A failed login check counts as logged out.
    try
    { loggedIn = client.isLoggedIn(); }
    catch(ClientException e)
    { loggedIn = false; }

    if (loggedIn && queryControl!=null)
    {
      ScheduledQueryProperty scheduledQueryProperty = queryControl.getScheduledQueryProp();
      if (scheduledQueryProperty==null)
        return false;
      else
        return scheduledQueryProperty.isScheduled();
    }
    else
      return false;
  }

  /**
   * Returns whether the query is running or not.
   * @return boolean
   */
  public boolean isSearching()
  {
    if (queryControl==null)
      return false;
    else
    {
      synchronized (queryControl)
      {
        int status = queryControl.getStatus();
        // Statuses 2, 12, 3 and 4 count as running. Every mutator in this class stops the search
        // before changing the query.
        return status == 2
            || status == 12
            || status == 3
            || status == 4;
      }
    }
  }

  /**
   * Returns whether the query has a given uid in the QuerySetManager.
   *
   * @param queryUid long
   * @return boolean
   */
  public boolean matchesQuery(long queryUid)
  {
    if (queryControl==null)
      return false;
    else
    {
      synchronized (queryControl)
      {
        Query query = queryControl.getQuery();
        if(query==null)
          return false;
        else
          return query.getUid()==queryUid;
      }
    }
  }

  /**
   * Used to say that the query in the QuerySetManager is idle.
   * A query that is not scheduled is always considered idle.
   */
  public boolean isIdle()
  {
    if (!isScheduled())
      return true;
    else
    {
      // queryControl is non-null here, because isScheduled only returns true when a query exists.
      synchronized (queryControl)
      {
        int status = queryControl.getStatus();
        // Idle statuses are 5, 6, 8, 1 and 0; any other status of a scheduled query is busy.
        return status == 5
            || status == 6
            || status == 8
            || status == 1
            || status == 0;
      }
    }
  }

  /**
   * Returns true iff. none of the backends selected for the restored query could be found.
   * @return boolean
   */
  public boolean hasEmptyDomains()
  {
    return emptyDomains;
  }


  /**
   * Returns the current status of the query in the QuerySetManager.
   * Synchonized on queryControl.
   * @return int : status, 10 if there is no query
   */
  public int getStatus()
  {
    // 10 is reported when no query exists.
    if (queryControl==null)
      return 10;
    else
    {
      synchronized (queryControl)
      {
        return queryControl.getStatus();
      }
    }
  }

  /**
   * Returns an array of SourceInfos corresponding to the sources currently selected
   * in the domain selection of the QuerySetManager.
   * @return null if the query set manager contains no query
   */
  public SourceInfo[] getSourceInfos()
  {
    if (queryControl==null)
      return null;
    else
    {
      synchronized (queryControl)
      {
        Query query = queryControl.getQuery();
        if (query==null)
          return null;
        else
        {
          int nbrSources = queryControl.getNbrSources();
          // The array is sized by getNbrSources and filled one slot per selected backend. The two
          // counts must match; extra backends would overrun the array, and fewer would leave null
          // slots.
          SourceInfo[] si = new SourceInfo[nbrSources];
          Enumeration enl = queryControl.getDomainSelection().getBackends();
          int index = 0;
          while(enl.hasMoreElements())
          {
            Domain domain = (Domain) enl.nextElement();
            String sourceName = domain.getInternalName();
            // The failure cause is only attached for sources with status 6.
            if(queryControl.getStatus(sourceName)==6)
              si[index] = new SourceInfo(domain,queryControl.getValid(sourceName),
                                         queryControl.getCollected(sourceName),
                                         queryControl.getStatus(sourceName),
                                         queryControl.getFailedCause(sourceName));
            else
              si[index] = new SourceInfo(domain,queryControl.getValid(sourceName),
                                         queryControl.getCollected(sourceName),
                                         queryControl.getStatus(sourceName));
            index++;
          }
          return si;
        }
      }
    }
  }

  public boolean isClusteringEnabled()
  {
    return clusteringEnabled;
  }

  public boolean isHistoryEnabled()
  {
    return historyEnabled;
  }

  /**
   * Sets the resource manager used for the clustering, initializes the default
   * relevant attributes and the cluster control.
   */
  public synchronized void setResourceManager(String resourceName)
      throws
        DataException,
        NotBoundException,
        RemoteException,
        ClientException,
        IOException
  {
    // The display flag must be current before initClusterControl decides whether a controller is
    // kept.
    loadClustersDisplayed();
    if (resourceName != null)
      resourceManager = client.getQueryResourceManager(resourceName);
    else
      resourceManager = null;
    initDefaultRelevantAttributes();
    initClusterControl();
  }

  /**
   * Apply clustering on the current data set.
   * Only done when clustering is enabled and clusters are displayed.
   */
  public synchronized void clusterResults(boolean synchronous)
      throws
        DataException,
        NotBoundException,
        RemoteException,
        ClientException,
        IOException
  {
    if(!isClusteringEnabled() || !areClustersDisplayed()){
      return;
    }
    //Read the threshold in the client.conf
    String threshold = null;
    String subThreshold = null;
    String strminimalDelay = null;
    // Each threshold defaults to 5 and the delay to 0. An invalid setting is printed and its
    // default is kept.
    int clusterThreshold = 5, subClusterThreshold = 5;
    try
    {
      threshold = client.getProperty("calrevik.CLUSTER.clusterThreshold");
      clusterThreshold = ClientConfig.parsePositiveInt(threshold);
    }
    catch (IllegalArgumentException e)
    {
      System.out.println("Unexpected value for CLUSTER_THRESHOLD in client.conf : " + threshold);
    }
    try
    {
      subThreshold = client.getProperty("calrevik.CLUSTER.subClusterThreshold");
      subClusterThreshold = ClientConfig.parsePositiveInt(subThreshold);
    }
    catch (IllegalArgumentException e)
    {
      System.out.println("Unexpected value for CLUSTER_SUB_THRESHOLD in client.conf : " + subThreshold);
    }
    int minimalDelay=0;
    try
    {
      strminimalDelay = client.getProperty("calrevik.CLUSTER.minimalDelay");
      minimalDelay = ClientConfig.parseNonNegativeInt(strminimalDelay);
    }
    catch (IllegalArgumentException e)
    {
      System.out.println("Unexpected value for CLUSTER_MINIMAL_DELAY in client.conf : " + strminimalDelay);
    }
    int rangeTmp = getClusterRange();
    // The query's own terms come first, followed by the client's app iterator; this is null when
    // no query exists.
    Iterator stopStrings = getQueryTermIterator();

    // A synchronous run must not wait, so the delay is forced to 0.
    if(synchronous)
      minimalDelay = 0;

    initClusterControl();
    ClusterManager _cm = getClusterControl().getClusterManager();
    // An existing manager is reused with the new thresholds; otherwise one is built with its
    // attribute tokenizers.
    if(_cm==null)
      _cm = createClusterManager(clusterThreshold, subClusterThreshold, rangeTmp);
    else
    {
      _cm.setClusterThreshold(clusterThreshold);
      _cm.setSubClusterThreshold(subClusterThreshold);
      _cm.setClusterRange(rangeTmp);
    }
    _cm.setStopStrings(stopStrings);
    _cm.setRelevantAttributes(getRelevantAttributes());
    // Sub-cluster attributes are fixed, and unlike the relevant attributes they keep their spaces.
    _cm.setSubRelevantAttributes("title, abstract, body, collection");
    getClusterControl().start(_cm,minimalDelay);
        // Results already received are fed in. Clustering is completed at once unless the status
        // is 2, 3 or 4.
        if(queryControl!=null)
        {
          Enumeration e = queryControl.getQuery().getResults();
          getClusterControl().addResults(ClusterSupport.selectResults(e,resourceManager));
          int status = queryControl.getStatus();
          if (status!=2&&status!=3&&status!=4)
            getClusterControl().complete(); // Complete the last cluster data
        }
  }

  private boolean hasClusterControl()
  {
    return clusterControl!=null;
  }

  private ClusterManager createClusterManager(int threshold, int subThreshold, int rangeTmp)
  {
    ClusterManager _cm =
        ClusterManagerFactory.create(threshold,
                                     subThreshold,rangeTmp);
    // One author tokenizer instance is shared by several attributes.
    Map attributeTokenizers = new HashMap();
    Tokenizer authorsTokenizer = TokenizerFactory.createAuthorTokenizer();
    Tokenizer dateTokenizer = TokenizerFactory.createDateTokenizer("yyyy-MM-dd", Locale.ENGLISH, false);
    Tokenizer numberTokenizer = TokenizerFactory.createNumberTokenizer();
    Tokenizer nullTokenizer = TokenizerFactory.createNullTokenizer(false);
    // The source attribute gets a null tokenizer created with true, while site and journal share
    // one created with false.
    Tokenizer sourceNullTokenizer = TokenizerFactory.createNullTokenizer(true);
    Tokenizer collectionTokenizer = TokenizerFactory.createCollectionTokenizer();
    attributeTokenizers.put("author",authorsTokenizer);
    attributeTokenizers.put("co_authors",authorsTokenizer);
    attributeTokenizers.put("owner",authorsTokenizer);
    attributeTokenizers.put("audience",authorsTokenizer);
    attributeTokenizers.put("modified_by",authorsTokenizer);
    attributeTokenizers.put(".*date.*",dateTokenizer);
    attributeTokenizers.put(DataConstants.SOURCE_ATTRIBUTE_LABEL,sourceNullTokenizer);
    attributeTokenizers.put(DataConstants.SITE_ATTRIBUTE_LABEL,nullTokenizer);
    attributeTokenizers.put("journal",nullTokenizer);
    attributeTokenizers.put("size",numberTokenizer);
    attributeTokenizers.put("rank",numberTokenizer);
    attributeTokenizers.put("items",numberTokenizer);
    attributeTokenizers.put("price",numberTokenizer);
    attributeTokenizers.put(DataConstants.SCORE_ATTRIBUTE_LABEL,numberTokenizer);
    attributeTokenizers.put("collection",collectionTokenizer);
    _cm.setAttributeTokenizers(attributeTokenizers);
    return _cm;
  }

  /**
   * Creates a cluster controller if clustering is enabled and clusters are displayed,
   * otherwise drops it.
   */
  private void initClusterControl()
  {
    // A controller that is no longer wanted is dropped without destroy being called; an existing
    // one is kept as is.
    if(!isClusteringEnabled() || !areClustersDisplayed())
      clusterControl = null;
    else if(clusterControl==null)
      clusterControl = ClusterSupport.createClusterControl();
  }

  /**
   * Asks the cluster controller to shut down and drops it.
   */
  @Override
  public void finalize()
  {
    if(hasClusterControl()){
      getClusterControl().destroy();
      clusterControl = null;
    }
  }

  private boolean isClusterReady(){
    return areClustersDisplayed() && hasClusterControl() && getClusterControl().isReady();
  }

  public boolean isClusterView(){
    return areClustersDisplayed() && hasClusterControl() && getClusterControl().hasClusterView();
  }

  /**
   * Reads the clustering range from the account settings, 1000 by default.
   */
  private int getClusterRange() throws IOException
  {
    // A missing or unparseable setting leaves the range at 1000.
    int rangeTmp = 1000;
    String range = client.getAccountSettingManager().getPropAsString("CLUSTER_RANGE");
    if (range != null) {
      try {
        rangeTmp = Integer.parseInt(range);
      }
      catch (NumberFormatException e)
      {
        Assert.check(true, "Wrong format of the cluster range in the accountSettings");
      }
    }
    return rangeTmp;
  }

  private boolean areClustersDisplayed()
  {
    return clustersDisplayed;
  }

  private Iterator getQueryTermIterator() throws ClientException
  {
    if(queryControl==null)
      return null;
    Query query = queryControl.getQuery();
    if(query==null)
      return null;
    List l = DataUtility.getQueryTerms(query);
    return new ConcatIterator(l.iterator(),client.getAppIterator());
  }

  /**
   * Receives a chunk of results for a query. Results of other queries than the
   * current one are ignored.
   *
   * @param session RmiSession
   * @param queryId long
   * @param source String
   * @param results Result[]
   */
  public synchronized void resultsReceived(RmiSession session, long queryId, String source, Result[] results)
      throws
        RemoteException
  {
    // Chunks for any uid other than the current query's are dropped.
    if (queryControl!=null && queryControl.getQuery()!=null && queryControl.getQuery().getUid()==queryId)
    {
      try
      {
        {
          Vector resVect = new Vector(results.length);
          for(int i=0;i<results.length;i++)
            resVect.addElement(results[i]);
          queryControl.receiving(source, resVect);
          if(isClusterReady())
          {
            addClusterResults(resVect);
          }
          // Newly received results remove the stored "calrevik.client.QuerySort" property.
          removeProp("calrevik.client.QuerySort");
        }
      }
      catch(Exception e)
      {
        System.err.println("QuerySetManager: caught client error in method resultsReceived(): "+e);
      }
      finally
      {
        // Waiters are woken even when processing of the chunk failed.
        try{
          queryWatcher.wakeAll();
        }
        catch(Exception e)
        {
          System.err.println("QuerySetManager: caught client error in method resultsReceived(): "+e);
        }
      }
    }
  }

  /**
   * Passes an event to the query control while the current query is searching.
   */
  public synchronized void eventReceived(RmiSession session, long queryId, CalrevikEvent eventData)
      throws
        RemoteException
  {
    try
    {
      CalrevikEvent event = eventData;
      // Events are applied only while isSearching is true; later events for the query are ignored.
      if (queryControl!=null && queryControl.getQuery()!=null && queryControl.getQuery().getUid()==queryId &&
          isSearching())
      {
         queryControl.status(event);
      }
    }
    catch(Exception e)
    {
      System.err.println("QuerySetManager: caught client error in method resultsReceived(): "+e);
    }
  }


  /**
   * Marks the current query as completed, saves it and completes the clustering.
   */
  public synchronized void queryCompleted(RmiSession session, long queryId)
      throws
        RemoteException
  {
    try
    {
      if (queryControl!=null && queryControl.getQuery()!=null && queryControl.getQuery().getUid()==queryId)
      {
        synchronized(queryControl)
        {
          // Completion, the info update and the save all run under the query lock. Waiters are
          // woken even if saving fails.
          try
          {
            queryControl.searchCompleted();
            updateQueryInfo(queryControl);
            // Save the query
            saveQuery();
          }
          finally
          {
            queryWatcher.wakeAll();
          }
        }

        // Clustering is completed after the lock on the query control is released.
        if(isClusterReady())
          getClusterControl().complete(); // Complete the last cluster data
      }
    }
    catch(Exception e)
    {
      System.err.println("QuerySetManager: caught client error in method resultsReceived(): "+e);
    }
  }

  /**
   * Allows to set the new queryControl object and rebuild the synchronization
   * mechanism behind this object!
   *
   *@param queryControl QueryControl
   *@throws RemoteException
   */
  public synchronized void queryRestored(RmiSession session, QueryControl queryControl)
      throws
        RemoteException
  {
    try
    {
      // A control of another implementation fails the cast; that is logged, and both fields keep
      // their previous values.
      this.queryControl = (QueryControlImpl) queryControl;
      queryWatcher = new Waiter(this.queryControl);
    }
    catch(Exception e)
    {
      System.err.println("QuerySetManager: caught client error in method resultsReceived(): "+e);
    }
  }

  private void loadQueryInfos() throws RemoteException, RmiApiException, NotBoundException,
                                       MalformedURLException, LoginException, IOException,
                                       ClientException, DataException, IOException
  {
    HashMap queryInfoHM;
    try
    {
      queryInfoHM = client.getRmiApi().listStoredQueryInfos(client.getSession());
    }
    catch(RemoteException e)
    {
      client.refreshSession();
      queryInfoHM = client.getRmiApi().listStoredQueryInfos(client.getSession());
    }
    // Copying into a TreeMap orders the infos by ascending uid, which firstKey and lastKey rely
    // on.
    queryInfos = new TreeMap(queryInfoHM);
  }

  /**
   * Restores the query index from the last key and loads the query of the first key.
   */
  private void restoreLastQuery() throws RemoteException, RmiApiException, NotBoundException,
                                         MalformedURLException, LoginException, IOException,
                                         ClientException, DataException, IOException
  {
    // restore last index
    Long in = (Long) queryInfos.lastKey();
    client.restoreQueryIndex(in.longValue());
    // The keys are Long uids in ascending order. The client's query index is restored from the
    // largest uid, but the query that gets loaded is the one with the smallest uid. For example,
    // with keys 3, 7 and 12, the index comes from 12 and query 3 is loaded.
    loadStoredQuery(((Long)queryInfos.firstKey()).longValue());
  }

  /**
   * Reads from the account settings whether clusters are displayed,
   * only when clustering is enabled.
   *
   * @throws IOException
   */
  private void loadClustersDisplayed() throws IOException
  {
    // Otherwise the previous value is kept; reset sets it to false.
    if (clusteringEnabled)
      clustersDisplayed = ClientConfig.parseBoolean(client.getAccountSettingManager().getPropAsString("ARE_CLUSTERS_DISPLAYED"));
  }

  /**
   *
   * @param rs ResultSorter
   * @param percent int
   *
   * @return Enumeration
   * @throws ClientException
   */
  private Enumeration getBackendResults(ResultSorter rs, int percent)
      throws ClientException
  {
    if(queryControl==null)
      throw new ClientException("No query defined! Please use QuerySetManager.newQuery()!");
    else
    {
      int queryStatus = queryControl.getStatus();
      // Sorting is applied to the query control before the results are enumerated.
      if(rs!=null)
        queryControl.sort(rs);
      switch(queryStatus)
      {
        case 2:
        case 3:
        case 4:
        case 12:
          // For a running query, the enumeration follows results as they arrive, using
          // queryWatcher.
          return new ResultEnumeration(queryControl,queryWatcher,this,percent);
        case 1:
        case 5:
        case 6:
        case 7:
        case 8:
          // For statuses 1, 5, 6, 7 and 8, the results already held are returned.
          return queryControl.getQuery().getResults();
        default:
          // Any other status, including 0, has no results to list.
          throw new ClientException("No results defined! Please use QuerySetManager.search()!");
      }
    }
  }

  /**
   *
   * @param resultSorter ResultSorter
   * @return Enumeration
   */
  private Enumeration getClusterResults(ResultSorter resultSorter)
  {
    Enumeration e = ClusterSupport.listResults(getClusterControl().getClusterData());
    // Results are copied into a new Vector, so sorting does not reorder the cluster data.
    Vector v = new Vector();
    while(e.hasMoreElements())
    {
      v.add(e.nextElement());
    }
    if(resultSorter!=null)
      resultSorter.sort(v);
    return v.elements();
  }

  private void addClusterResults(Vector res){
    Enumeration e = res.elements();
    Vector selected = new Vector();
    Result r;
    while ( e.hasMoreElements() ) {
      r = (Result) e.nextElement();
      // Only results with status 2 are passed to the clusterer. An empty selection sends nothing.
      if (r.getStatus() == 2) selected.addElement(r); //Selected status
    }
    if (!selected.isEmpty()){
      getClusterControl().addResults(ClusterSupport.selectResults(selected.elements(),resourceManager));
    }
  }

  public ClusterControl getClusterControl(){
    return clusterControl;
  }
}

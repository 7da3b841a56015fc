/*
 * Turns the ordered filter definitions matched to one backend into working filters. Each call to
 * createChain or applyConfig creates fresh filter instances and initializes them one after
 * another. Each filter starts from the configuration the previous one produced. applyConfig also
 * remembers the original configuration it was given, and createChain later initializes its filters
 * against that remembered configuration.
 */
package calrevik.adapter.loading.filter;

import java.util.ArrayList;
import java.util.List;

import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.filterapi.AdapterFilter;
import calrevik.adapter.filterapi.FilterException;

/**
 * This class holds the filter definitions that apply to a backend and builds
 * filter chains and filtered backend configurations from them.
 *
 */
class FilterPipeline
{
  /**
   * Order matters: it fixes both the order of the filters in a chain and which definition each
   * filter is paired with.
   */
  private ArrayList definitions;

  /**
   * Set by applyConfig; isBound reports whether that has happened.
   */
  private BackendConfig backendConfig = null;

  /**
   * Creates a new, empty FilterPipeline
   */
  public FilterPipeline()
  {
    this.definitions = new ArrayList();
  }

  public boolean isBound()
  {
    return backendConfig != null;
  }

  public FilterChain createChain()
      throws AdapterConfigException
  {
    List filterList = instantiateFilters();
    if (filterList == null)
    {
      return null;
    }
    BackendConfig newBackendConfig = initializeFilters(backendConfig,
        filterList);
    return new FilterChainImpl(this, filterList, newBackendConfig);
  }

  public BackendConfig applyConfig (BackendConfig config)
  throws AdapterConfigException
  {
    List filterList = instantiateFilters();
    BackendConfig newConfig = initializeFilters(config, filterList);
    // The unfiltered config is stored rather than newConfig, so each later chain reruns every
    // filter from the original values.
    backendConfig = config;
    return newConfig;
  }

  private List instantiateFilters()
      throws AdapterConfigException
  {
    // Null rather than an empty list tells callers there is nothing to build; createChain then
    // returns null and initializeFilters returns the config unchanged.
    if (isEmpty()) return null;
    ArrayList filterList = new ArrayList();
    
    FilterDefinition definition;
    AdapterFilter filter;
    for (int i = 0; i < definitions.size(); i++)
    {
      definition = (FilterDefinition) definitions.get(i);
      try
      {
        filter = definition.createFilter();
      }
      catch (IllegalAccessException e)
      {
        throw new AdapterConfigException("Unable to instanciate filter, "
                + "caught: " + e, e);
      }
      catch (InstantiationException e)
      {
        throw new AdapterConfigException("Unable to instanciate filter, "
            + "caught: " + e, e);
      }
      filterList.add(filter);
    }
    return filterList;
  }

  private BackendConfig initializeFilters(BackendConfig config, List filterList)
      throws AdapterConfigException
  {
    FilterConfigImpl filterConf;
    AdapterFilter filter;
    FilterDefinition def;

    // start with the default config
    BackendConfig newConfig = config;
    
    if (filterList != null)
    {
      for (int i = 0; i < filterList.size(); i++)
      {
        filter = (AdapterFilter) filterList.get(i);
        
        // Index i is valid because instantiateFilters built the list in the same order as
        // definitions.
        def = (FilterDefinition) definitions.get(i);
        
        // the previous config will be the start point
        filterConf = new FilterConfigImpl(newConfig, def);
        
        try
        {
          filter.initialize(filterConf);
        }
        catch (FilterException e)
        {
          throw new AdapterConfigException("Unable to initialize "
              + filter.getClass().getName() + " for backend "+config.getName()
              +" caught: " +e, e);
        }
        
        // get the current state of the config
        newConfig = filterConf.toBackendConfig();
      }
    }
    return newConfig;
  }
  
  public void addDefinitions(List defs)
  {
    for (int i = 0; i < defs.size(); i++)
    {
      addDefinition((FilterDefinition) defs.get(i));
    }
  }
  
  private void addDefinition(FilterDefinition def)
  {
    definitions.add(def);
  }

  public boolean isEmpty()
  {
    return this.definitions.size() == 0;
  }
}

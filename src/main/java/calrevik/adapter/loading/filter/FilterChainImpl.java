/*
 * Holds the filter instances built for one backend together with the configuration those filters
 * produced, and reads the trusted attribute list from that configuration.
 */
package calrevik.adapter.loading.filter;

import java.util.List;

import calrevik.adapter.definition.BackendConfig;

/**
 * This implements the CALREVIK Adapter Server's internal representation of a
 * <code>FilterChain</code>.
 * 
 */
class FilterChainImpl implements FilterChain
{
  final List filters;

  final BackendConfig backendConfig;

  final FilterPipeline pipeline;

  FilterChainImpl(FilterPipeline pipe, List filterList, 
      BackendConfig backendConfig)
  {
    this.pipeline = pipe;
    this.filters = filterList;
    this.backendConfig = backendConfig;
  }

  public List getFilters()
  {
    return filters;
  }

  public String getTrustedAttributes()
  {
    // Reads the filtered configuration, so a trusted list set by a filter takes precedence over
    // the original backend's value.
    return backendConfig.getBackendProperty("trusted");
  }
}

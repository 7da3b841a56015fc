package calrevik.adapter.loading.filter;

import java.util.List;

/**
 * Returned by FilterPipeline.createChain; the filters are listed in the order their definitions
 * were added to the pipeline.
 */
public interface FilterChain
{
  /**
   * @return The list of configured filters
   */
  List getFilters();

  /**
   * @return The string list of trusted attributes
   * 
   */
  String getTrustedAttributes();
}

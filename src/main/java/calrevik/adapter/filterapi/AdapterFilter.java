package calrevik.adapter.filterapi;

/**
 * A filter applied to the configuration of the backends it is mapped to in <code>filters.xml</code>.
 * Implementations need a public constructor without arguments.
 */
public interface AdapterFilter
{
  /**
   * Reads and overrides the attribute sets of the backend configuration.
   * @param config the configuration of the backend, as left by the previous filter
   */
  public void initialize(FilterConfig config) throws FilterException;
}

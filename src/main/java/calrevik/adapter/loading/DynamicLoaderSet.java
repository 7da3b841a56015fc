package calrevik.adapter.loading;

import java.util.Hashtable;

/**
 * The set of the adapter bundle loaders, over the ADK libraries.
 */
public interface DynamicLoaderSet extends DynamicLoader {

  /**
   * Loads an adapter from the given map of class names to class streams.
   *@param adapterName the name of the adapter (the absolute path of its bundle file)
   *@param streams map of bundle entries
   *@param enabled if <code>true</code> then the adapter classes are visible to the libraries
   */
  public DynamicLoader loadAdapter(String adapterName, Hashtable streams, boolean enabled)
            throws ClassNotFoundException;

  /**
   * Returns the loader of the given adapter, or the set itself if there is none.
   */
  public DynamicLoader getLoader(String adapterName);
}

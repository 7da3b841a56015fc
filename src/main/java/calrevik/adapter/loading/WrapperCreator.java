package calrevik.adapter.loading;

import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.serverapi.Wrapper;

/**
 * Creates the wrapper instances of the backends. The allocator loads its creators by name.
 */
public interface WrapperCreator {

  /** sets the loaders the wrapper classes are taken from. */
  public void setClassLoaderSet(DynamicLoaderSet loaderSet);

  /**
   * creates a wrapper instance for the given backend.
   *@throws ClassCastException if the backend's wrapper is not of the kind this creator makes
   */
  public Wrapper create(String backendName, BackendConfig config) throws AdapterConfigException;

  /** returns <code>true</code> if the given wrapper has been created by this creator. */
  public boolean hasCreatedWrapper(Wrapper wrapper);
}

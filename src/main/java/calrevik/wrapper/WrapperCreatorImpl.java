package calrevik.wrapper;

import java.util.Vector;

import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.loading.DynamicLoader;
import calrevik.adapter.loading.DynamicLoaderSet;
import calrevik.adapter.loading.WrapperCreator;
import calrevik.adapter.serverapi.Wrapper;

/**
 * The basic wrapper creator: instantiates the entry class of the backend's bundle.
 */
public class WrapperCreatorImpl implements WrapperCreator {
  private DynamicLoaderSet loaderSet;
  /** the wrappers created here */
  private Vector created = new Vector();

  public void setClassLoaderSet(DynamicLoaderSet loaderSet) {
    this.loaderSet = loaderSet;
  }

  /**
   * loads the entry class through the loader of the bundle and instantiates it.
   *@throws ClassCastException if the entry class is not a Wrapper
   */
  public Wrapper create(String backendName, BackendConfig config) throws AdapterConfigException {
    String className = config.getProperty("entryClass");
    DynamicLoader loader = loaderSet.getLoader(config.getBundle().getBundleFile().getAbsolutePath());
    Object instance;
    try {
      instance = loader.loadClass(className, true).newInstance();
    } catch (ClassNotFoundException e) {
      throw new AdapterConfigException("Impossible to load entryClass:"+className, e);
    } catch (InstantiationException e) {
      throw new AdapterConfigException("Impossible to instantiate entryClass:"+className, e);
    } catch (IllegalAccessException e) {
      throw new AdapterConfigException("Impossible to instantiate entryClass:"+className, e);
    }
    Wrapper wrapper = (Wrapper)instance;
    created.addElement(wrapper);
    return wrapper;
  }

  public boolean hasCreatedWrapper(Wrapper wrapper) {
    return created.contains(wrapper);
  }
}

package calrevik.adapter.loading;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import calrevik.adapter.loading.base.BaseClassLoader;

/**
 * This class loads classes from the set of jar files in a path. Each jar file represents a distinct set of classes
 * belonging to a given adapter bundle.
 */
class ClassLoaderSet extends BaseClassLoader implements DynamicLoaderSet {
  /** map between adapter name and classloader */
  private Map adapterLoaders;
  /** map between adapter name and enabled classloader */
  private Map enabledLoaders;

  /**
   * construct for this JAR classloader
   * @param parent parent classloader
   */
  public ClassLoaderSet(ClassLoader parent) {
    // Starts with no JARs of its own, only the parent.
    super(parent);
    initMaps();
  }

  /**
   * constructor.
   *@param jarFiles array of JAR files to load the classes from
   */
  public ClassLoaderSet(File[] jarFiles, ClassLoader parent) throws IOException {
    // One JarFile per library file, keyed by file name. An IOException on any file aborts the
    // whole set.
    super(parent);
    // create jar files
    for (int i = 0; i < jarFiles.length; i++) {
      File f = jarFiles[i];
      JarFile jf = new JarFile(f);
      addJarFile(f.getName(), jf, f);
    }
    initMaps();
  }

  /**
   * Load the class with the specified name and specified parent flag.
   *@param name the name of the class
   *@param resolve if <code>true</code> then resolve the class
   *@return the resulting <code>Class</code> object
   *@exception ClassNotFoundException if the class could not be found
   */
  public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    return loadFromSets(name, resolve, true);
  }

  /**
   * Find the class with the specified name.
   *@param name the name of the class
   *@return the resulting <code>Class</code> object
   *@exception ClassNotFoundException if the class could not be found
   */
  public synchronized Class findClass(String name) throws ClassNotFoundException {
    return loadFromSets(name, false, false);
  }

  /**
   * Loads an adapter from the given list of streams and returns the represented classloader.
   *@param adapterName the name of the adapter
   *@param streams map of bundle entries
   *@param enabled if <code>true</code> then this adapter is loaded as enabled
   *@throws ClassNotFoundException
   */
  public synchronized DynamicLoader loadAdapter(String adapterName, Hashtable streams, boolean enabled)
            throws ClassNotFoundException {
    // create a BundleClassLoader
    BundleClassLoader bcl = new BundleClassLoader(this);
    // Every class in the bundle is defined eagerly. A failing class throws before the loader is
    // registered. Because delegation goes through this set first, a class also present in the
    // library JARs is taken from there, not from the bundle.
    Set keys = streams.keySet();
    for (Iterator iter = keys.iterator(); iter.hasNext();) {
      String className = (String)iter.next();
      bcl.loadFromBundle(className, streams);
    }
    // Loading the same adapter name again replaces its loader. A disabled adapter stays reachable
    // through getLoader but is not searched by loadFromSets.
    adapterLoaders.put(adapterName, bcl);
    if (enabled)
      enabledLoaders.put(adapterName, bcl);
    else
      enabledLoaders.remove(adapterName);
    return bcl;
  }

  /**
   * Returns the loader for the given adapter.
   *@return the bundle classloader or the current path if no loader found.
   */
  public DynamicLoader getLoader(String adapterName) {
    // A null or unknown name falls back to this set.
    if (adapterName == null)
      return this;
    DynamicLoader dl = (DynamicLoader)adapterLoaders.get(adapterName);
    if (dl == null)
      return this;
    else
      return dl;
  }

  /**
   * Is the given loader contained in the current set?
   *@return <code>true</code> if the current classloader contains a classloader adapter with the given adapter loader.
   */
  public boolean containsLoader(ClassLoader loader) {
    return adapterLoaders.values().contains(loader);
  }

  public ClassLoader getClassLoader() {
    return this;
  }

  /**
   * initializes the class maps.
   */
  private void initMaps() {
    adapterLoaders = new HashMap(100);
    enabledLoaders = new HashMap(20);
  }

  /**
   * loads from JARs + bundles.
   *@param name the class to load
   *@param resolve if <code>true</code> then resolve this class
   *@param checkParent if <code>true</code> before attempting this check with the parent ClassLoader
   *@return the loaded class
   *@throws ClassNotFoundException
   */
  private Class loadFromSets(String name, boolean resolve, boolean checkParent) throws ClassNotFoundException {
    // Library JARs and the parent come first, then each enabled bundle loader, in HashMap order.
    // That order is unspecified when two bundles define the same name. Bundle loaders are asked
    // with checkParent false so they do not delegate back here. The original exception is rethrown
    // when none of them has the class.
    try {
      return checkParent?super.loadClass(name, resolve):super.findClass(name);
    } catch (ClassNotFoundException e) {
      for (Iterator iter = enabledLoaders.values().iterator(); iter.hasNext();) {
        try {
          BundleClassLoader bcl = (BundleClassLoader)iter.next();
          return checkParent?bcl.loadClassLookup(name, resolve, false):bcl.findBundleClass(name, false);
        } catch (ClassNotFoundException ee) {
        }
      }
      throw e;
    }
  }
}

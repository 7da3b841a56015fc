package calrevik.adapter.loading;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import calrevik.adapter.definition.AdapterBundleConfig;
import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.loading.filter.FilterRepository;
import calrevik.adapter.serverapi.Allocator;
import calrevik.adapter.serverapi.AllocatorListener;
import calrevik.adapter.serverapi.WDKException;
import calrevik.adapter.serverapi.Wrapper;
import calrevik.server.security.LicenseManager;
import calrevik.server.security.PermissionException;
import calrevik.util.PropsUtil;

/**Allocates instances of Wrapper for known backends.
 *<p> This class is the main entry point for accessing the adapters. It can give backend configurations and
 *    instances of Wrapper.
 *<p> It is designed to take care of a pool of adapter instances of a given type.
 *<p> This class is thread safe.
 */
public class AdapterAllocator implements Allocator, DeliveryHandler {
  /**
   * Read once when the class is loaded, so later changes to the trace setting are not seen by this
   * class.
   */
  private static boolean traceEnabled = ConfigWrapper.shouldTrace();
  /** fast locking on key methods. */
  private final Object lock = new Object();
  private boolean loadTrace = false;
  /** this is the actual classloader set */
  private ClassLoaderSet loaderSet;
  /** used to create Wrapper instances. */
  private WrapperCreator creator;
  /** used to create Wrapper instances. */
  private WrapperCreator creatorFallback;
  /** Vectors, ordered by adapter name. */
  private Hashtable wrapperPool = new Hashtable(100);
  /** maps between a bundle File and a loaded bundle configuration. */
  private Hashtable bundleConfigs = new Hashtable(100);
  private int libraryCount = 0;
  private int customCount = 0;
  private Hashtable unfilteredBackends = new Hashtable(100);
  private Hashtable backends = new Hashtable(100);
  private Map bundleBackends = new HashMap(50);
  /** directory of the deployed backend configs */
  private File configDir;
  /** base directory for ADK loading */
  private File baseDir;
  /** all the ADK libraries */
  private LibraryWatcher watcher;
  /** true if reloading is enabled */
  private boolean reloadEnabled;
  /** XML filters configuration */
  private File filterFile;
  /** listener if any */
  private AllocatorListener listener;

  /**
   * The fields must be set before initLibraries runs, because it reads filterFile to register it
   * and to build the filters.
   */
  public AdapterAllocator(File configDir, File baseDir, File filterFile) throws WDKException {
    this.configDir = configDir;
    this.baseDir = baseDir;
    this.filterFile = filterFile;
    initLibraries(baseDir);
  }

  /** retrieves the backend configuration in a generally safe way. */
  public BackendConfig getBackendConfig(String backendName) throws AdapterConfigException {
    return lookupBackend(backendName, backends);
  }

  /**
   * retrieves the non filtered backend configuration in a generally safe way.
   *@param backendName name of the backend to retrieve
   *@return the loaded <code>BackendConfig</code> object
   */
  public BackendConfig getNonFilteredBackendConfig(String backendName) throws AdapterConfigException {
    return lookupBackend(backendName, unfilteredBackends);
  }

  /** retrieves the bundle configuration in a generally safe way. */
  public AdapterBundleConfig getBundleConfig(String bundleName) throws AdapterConfigException {
    // Lookup, license check and caching all happen under the lock, so two callers cannot both
    // build a loader for the same bundle. canonicalBundleName throws when the file is missing, so
    // nothing is cached for a missing bundle.
    synchronized (lock) {
      // The key is the canonical path, so "lib/../a.jar" and "a.jar" in the same directory share
      // one cache entry.
      String canonBundleName = canonicalBundleName(bundleName);
      String licenseType = "unknown";
      // check if we already have checked this one
      AdapterBundleLoader bl = (AdapterBundleLoader)bundleConfigs.get(canonBundleName);
      if (bl == null) {
        // must check it out
        AdapterBundleLoader.setVerbose(isLoadTracing());
        bl = new AdapterBundleLoader(canonBundleName, loaderSet);
        // The license is checked before the put, so a bundle rejected here is not cached and is
        // checked again on the next call.
        if (ConfigWrapper.shouldCheckLicense())
          licenseType = checkLicense(bl, canonBundleName);
        // keep result
        bundleConfigs.put(canonBundleName, bl);
        if (traceEnabled)
          ConfigWrapper.getWDKLog().traceMsg("bundle ["+bl.getBundleName()+"] loaded as a "+licenseType+" adapter type.");
      }
      return bl;
    }
  }

  /**
   * retrieves a wrapper instance for the given backend name. It is recommended, to optimize the WDK resources,
   * to call the <b>release</b> method after the utilisation of an adapter instance.
   *@param backendName name of the backend for which a wrapper instance must be retrieved
   *@return an adapter instance for the given backend
   */
  public Wrapper get(String backendName) throws AdapterConfigException {
    // Reload and pool lookup run under the allocator lock. Taking an instance only locks that
    // name's Vector, so creating a new wrapper never holds the allocator lock.
    Vector v = null;
    synchronized (lock) {
      // probably time to reload ?
      reloadIfChanged(backendName);
      v = (Vector)wrapperPool.get(backendName);
      // On the first request for a name, an empty pool is registered so that a later release has a
      // place to put the instance. The first instance is always freshly created.
      if (v == null) {
        wrapperPool.put(backendName, new Vector());
      }
    }
    if (v == null)
      // Could not find the pool, so must allocate in unsynchronized way
      return createWrapper(backendName);
    synchronized (v) {
      // The oldest pooled instance is handed out first. A null return is possible when
      // createWrapper refuses the adapter on license grounds.
      if (v.size() > 0)
        // return an adapter instance
        return (Wrapper)v.remove(0);
    }
    // if no instance available, creates a new one
    return createWrapper(backendName);
  }

  /**
   * release the Wrapper back to the pool after cleaning it up. Wrappers that fail to clean up,
   * or that were not created by this allocator, are shut down instead.
   */
  public void release(Wrapper wrapper) {
    // try to clean it up safely
    try {
      // An instance that fails to clean up is shut down and never pooled. Errors from that
      // shutdown are ignored because the instance is already discarded.
      wrapper.cleanUp();
    } catch (Exception e) {
      ConfigWrapper.getWDKLog().errorMsg("Adapter instance:"+wrapper+
                                         " failed to properly clean up. Discarding it. Caught:"+e);
      ConfigWrapper.getWDKLog().stackTraceMsg(e);
      try {
        wrapper.shutdown();
      } catch (Throwable t) {}
      return;
    }
    // add it to the pool if possible
    synchronized (lock) {
      // Only instances made by one of this allocator's creators go back into the pool. Others are
      // shut down.
      if (isCreatedWrapper(wrapper)) {
        Vector v = (Vector)wrapperPool.get(wrapper.getName());
        if (v == null) {
          // should not happen!
          ConfigWrapper.getWDKLog().errorMsg("Allocator: weird error, a broker is trying to release a instance of an unknown adapter ["+wrapper.getName()+"] !");
          return;
        }
        v.addElement(wrapper);
      } else
        // this adapter is not created by this adapter allocator: no reclaim strategy
        wrapper.shutdown();
    }
  }

  /** used to have an idea of population by name. */
  public String toString() {
    // Built under the lock so the pool table does not change while the counts are read.
    String out = "[Allocator:";
    synchronized (lock) {
      Enumeration e = wrapperPool.keys();
      while (e.hasMoreElements()) {
        String name = (String)e.nextElement();
        Vector v = (Vector)wrapperPool.get(name);
        out += (" " + name + " = " + v.size() + " instance(s), ");
      }
      out += "]";
    }
    return out;
  }

  /** used to cleanly shutdown all Wrappers */
  public void shutdown() {
    // Only pooled, that is released, instances are shut down here. Instances still held by callers
    // are not in the pool. The pool table itself is left as it is.
    System.out.println("Loaded adapters are shutting down...");
    List wrappers = new ArrayList(100);
    Enumeration e = wrapperPool.keys();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      Vector v = (Vector)wrapperPool.get(name);
      Enumeration ee = v.elements();
      while (ee.hasMoreElements()) {
        wrappers.add(ee.nextElement());
      }
    }
    shutdownAll(wrappers.iterator());
    System.out.println("Loaded adapters shutdown complete");
  }

  /**
   * returns the adapter loaders.
   */
  public ClassLoader getWrapperLoader() {
    return loaderSet;
  }

  /** enables or disables load tracing on bundles. */
  public void enableLoadTrace(boolean enabled) { loadTrace = enabled; }

  /**
   * optional call back support after a reload.
   */
  public void registerListener(AllocatorListener l) { listener = l; }

  /**
   * Delivery support from the wrapper.
   *@param wrapper the delivering wrapper
   *@param backendName name of the backend
   *@param entryName name of the entry
   *@param data entry data
   */
  public void deliver(Wrapper wrapper, String backendName, String entryName, byte[] data) {
    // The lock keeps a reload from swapping the backend tables while the bundle is updated.
    synchronized (lock) { // thread safe (protects against reloads)
      if (!isCreatedWrapper(wrapper))
        return;
      // The unfiltered table is used so the lookup reaches the config that holds the real bundle
      // loader.
      BackendConfig backend = (BackendConfig)unfilteredBackends.get(backendName);
      if (backend == null)
        return;
      AdapterBundleLoader bundle = (AdapterBundleLoader)backend.getBundle();
      if (bundle == null)
        return;
      // change cached data
      bundle.updateDataEntry(entryName, data);
      // update file time
      watcher.recordFile(bundle.getBundleFile());
    }
  }

  /**
   * used to know if we would log ADK load actions.
   */
  protected boolean isLoadTracing() { return loadTrace; }

  /**
   * (re-)initialise classpath.
   *@param baseDir base directory for this allocator
   */
  private void initLibraries(File baseDir) throws WDKException {
    // The delay is in milliseconds: 60000 means one minute. A negative value turns reloading off
    // both here and in LibraryWatcher. Zero checks on every access.
    long delay = 1000 * 60; // default reload is 1 minute
    String reloadDelay = ConfigWrapper.getProperty("calrevik.adapterReloadDelay");
    if (reloadDelay != null) {
      try {
        delay = Long.parseLong(reloadDelay);
      } catch (NumberFormatException e) {
        throw new WDKException("Unable to parse property calrevik.adapterReloadDelay, caught:"+e.toString(), "calrevik.adapterReloadDelay");
      }
    }
    reloadEnabled = delay >= 0;
    try {
      watcher = new LibraryWatcher(baseDir, delay);
    } catch (IOException e) {
      WDKException we = new WDKException("Problem loading ADK libraries from "+baseDir+", caught:"+e.getMessage(), null);
      we.initCause(e);
      throw we;
    }
    // Registering the filter file lets LibraryWatcher.hasChanges report edits to it.
    if (filterFile != null)
      watcher.registerFile(filterFile);
    // create our classloaders
    try {
      File[] files = watcher.listLibraryFiles();
      loaderSet = new ClassLoaderSet(files, getClass().getClassLoader());
    } catch (IOException e) {
      WDKException w = new WDKException("Could not load one of the files from "+baseDir+
                                        ". Caught:"+e, null);
      w.initCause(e);
      throw w;
    }
    try {
      // Both creators are loaded through loaderSet, so their classes come from the library files.
      // If either one fails to load, the whole allocator fails to construct.
      creatorFallback = (WrapperCreator)loaderSet.loadClass("calrevik.wrapper.WrapperCreatorImpl").newInstance();
      creatorFallback.setClassLoaderSet(loaderSet);
      creator = (WrapperCreator)loaderSet.loadClass("calrevik.adapter.impl.WrapperCreatorImpl").newInstance();
      creator.setClassLoaderSet(loaderSet);
    } catch (ClassNotFoundException e) {
      throw new WDKException("Could not create ADK, catched :"+e, null);
    } catch (InstantiationException e) {
      throw new WDKException("Could not create ADK, catched :"+e, null);
    } catch (IllegalAccessException e) {
      throw new WDKException("Could not create ADK, catched :"+e, null);
    }
    // initialize filters
    initFilters();
  }

  /**
   * initializes the filters.
   */
  private void initFilters() throws WDKException {
    // Runs on every allocator construction, including the trial allocator built by reloadAdapter,
    // so the filter file is read again each time.
    FilterRepository fs = FilterRepository.getFilterRepository();
    if (filterFile == null) {
      fs.initialize(null, loaderSet); // no filters
    } else {
      try {
        fs.initialize(new FileReader(filterFile), loaderSet);
      } catch (FileNotFoundException e) {
        WDKException we = new WDKException("Could not find the filters configuration file, caught:"+e, null);
        we.initCause(e);
        throw we;
      }
    }
  }

  /** retrieves the backend configuration in a generally safe way. */
  private BackendConfig lookupBackend(String backendName, Hashtable theBackends) throws AdapterConfigException {
    // A miss loads the backend into both tables at once. If loading throws, neither table gains an
    // entry.
    synchronized(lock) {
      BackendConfig conf = (BackendConfig)theBackends.get(backendName);
      if (conf == null) {
        // must load it
        loadBackend(backendName);
        conf = (BackendConfig)theBackends.get(backendName);
      }
      return conf;
    }
  }

  /** returns <code>true</code> if the backend has been loaded already. */
  private boolean hasBackend(String backendName) {
    return containsName(backendName, backends);
  }

  /** returns <code>true</code> if the table contains a backend with that name. */
  private boolean containsName(String backendName, Hashtable theBackends) {
    synchronized(lock) {
      return theBackends.containsKey(backendName);
    }
  }

  /**
   * load a given backend.
   *@param backendName name of the backend
   */
  private void loadBackend(String backendName) throws AdapterConfigException {
    // unfilteredBackends always holds the file config. backends holds the filtered view when a
    // filter exists and matches, and otherwise the same object.
    FileBackendConfig.setDebugEnabled(isLoadTracing());
    FileBackendConfig conf = new FileBackendConfig(backendName, this, configDir);
    // try to create a matching filter
    FilterRepository fs = FilterRepository.getFilterRepository();
    BackendConfig filteredConfig = null;
    if (filterFile != null)
      filteredConfig = fs.getFilteredConfig(conf);
    // register the backend info
    unfilteredBackends.put(backendName, conf);
    if (filteredConfig == null)
      backends.put(backendName, conf);
    else
      backends.put(backendName, filteredConfig);
    AdapterBundleConfig bundle = conf.getBundle();
    if (conf.isExplicitBackend()) {
      // Only explicit backends are indexed by bundle. The key is the canonical path so it matches
      // bundlePath in reloadIfChanged. If the path cannot be resolved, the backend is not reloaded
      // together with its bundle siblings.
      watcher.registerFile(conf.getBackendFile());
      // keep track of the file bundles
      if (bundle != null) {
        try {
          String path = bundle.getBundleFile().getCanonicalPath();
          List v = (List)bundleBackends.get(path);
          if (v == null) {
            v = new ArrayList(5);
            bundleBackends.put(path, v);
          }
          // A backend that is loaded again after a reload must not appear twice in the list.
          if (!v.contains(backendName))
            v.add(backendName);
        } catch (IOException e) {}
      }
    }
    // The bundle file is watched for every backend, explicit or not.
    if (bundle != null)
      watcher.registerFile(bundle.getBundleFile());
  }

  /**
   * check license bundle related precondition.
   *@param bundleConfig bundle configuration to check
   */
  private String checkLicense(AdapterBundleLoader bundleConfig, String path) throws AdapterConfigException {
    // A bundle without license bytes is treated as CUSTOM. The quota is checked against the
    // current count for that type. If verifyBundle returns null, no quota check is made.
    String type;
    byte[] bytes = bundleConfig.getLicenseBytes();
    if (bytes != null) {
      try {
        type = LicenseChecker.verifyBundle(bytes, bundleConfig, path);
      } catch (PermissionException e) {
        throw new AdapterConfigException(e.getReasonMessage());
      }
    } else
      type = "CUSTOM";
    // check for wrapper quota
    if (type != null && type.equals("CUSTOM")) {
      try {
        LicenseManager.checkResourcePermission("wrapperCustom", Integer.toString(customCount));
      } catch (PermissionException e) {
        try {
          // getInformation can itself throw PermissionException. In that case the message is built
          // without the limit.
          throw new AdapterConfigException("unable to load this adapter CUSTOM ("+path+
                                           "), the license's limit ("+LicenseManager.getInformation("wrapperCustom")+") is reached");
        } catch (PermissionException e2) {
          throw new AdapterConfigException("unable to load this adapter CUSTOM ("+path+
                                           "), the license's limit is reached");
        }
      }
    } else if (type != null && type.equals("LIBRARY")) {
      try {
        LicenseManager.checkResourcePermission("wrapperLibrary", Integer.toString(libraryCount));
      } catch (PermissionException e) {
        try {
          throw new AdapterConfigException("unable to load this adapter LIBRARY ("+path+
                                           "), the license's limit ("+LicenseManager.getInformation("wrapperLibrary")+") is reached");
        } catch (PermissionException e2) {
          throw new AdapterConfigException("unable to load this adapter LIBRARY ("+path+
                                           "), the license's limit is reached");
        }
      }
    }
    return type;
  }

  /**
   * reloads the bundle if its file has been modified, as well as backend configuration.
   *@param backendName backend name to check
   */
  private void reloadIfChanged(String backendName) throws AdapterConfigException {
    // Backends that were never loaded have nothing stale, so they are skipped. The "reload"
    // property is read from the filtered view. An absent property means the backend can be
    // reloaded.
    if (!reloadEnabled)
      return;
    if (!hasBackend(backendName))
      return;
    // check the backend's date of modification
    BackendConfig bc = getBackendConfig(backendName);
    // check if this backend can be reloaded
    String reload = bc.getProperty("reload");
    boolean reloadMe = reload == null ? true : PropsUtil.isTrue(reload);
    if (!reloadMe)
      return;
    // check if the backend file has changed
    List reloadUs = new ArrayList(10);
    String bundlePath = null;
    // A changed backend file also forces its bundle through the reload branch below, because
    // reloadUs is then non-empty.
    if (bc.isExplicitBackend() && watcher.isFileChanged(bc.getBackendFile())) {
      reloadUs.add(backendName);
    }
    // check if the bundle or the backend file changed
    AdapterBundleConfig bundle = bc.getBundle();
    // Every backend indexed under the same bundle is reloaded with it. Example: a.jar serves X and
    // Y, and Y's file changes, so reloadUs becomes [Y, X]. If the canonical path fails, bundlePath
    // stays null and only a backend whose own file changed is reloaded.
    if (bundle != null && (reloadUs.size() > 0 || watcher.isFileChanged(bundle.getBundleFile()))) {
      // must reload all the backends from the same bundle
      try {
        bundlePath = bundle.getBundleFile().getCanonicalPath();
        if (!reloadUs.contains(backendName))
          reloadUs.add(backendName);
        // have we registered some backends from this bundle?
        List v = (List)bundleBackends.get(bundlePath);
        if (v != null) {
          Iterator i = v.iterator();
          while (i.hasNext()) {
            String otherBackendName = (String)i.next();
            if (!reloadUs.contains(otherBackendName)) {
              reloadUs.add(otherBackendName);
            }
          }
        }
      } catch (IOException e) {}
    }
    // Nothing changed, so the cached configs and pooled instances stay.
    if (reloadUs.size() == 0 && bundlePath == null)
      return;
    // try a reload
    try {
      // Reload failures are only logged. The caller of get keeps working with the old
      // configuration.
      reloadAdapter(bundlePath, reloadUs);
      StringBuffer sb = new StringBuffer(50);
      if (bundlePath != null)
        sb.append(bundlePath);
      if (reloadUs.size() > 0)
        sb.append(reloadUs);
      ConfigWrapper.getWDKLog().traceMsg("Adapter "+backendName+" has been reloaded ("+sb+").");
    } catch (WDKException e) {
      ConfigWrapper.getWDKLog().errorMsg("Could not reload adapter "+backendName+".");
      ConfigWrapper.getWDKLog().stackTraceMsg(e);
    }
  }

  /** reload a given list of backends + bundle. */
  private void reloadAdapter(String bundlePath, List backendNames) throws WDKException {
    // A throwaway allocator builds fresh class loaders and loads the bundle and every backend.
    // Only if all of that succeeds are the entries here dropped. They are then loaded again lazily
    // on the next access, through loadBackend, which also renews the file stamps. A WDKException
    // from the trial constructor goes up to reloadIfChanged.
    String item = null;
    // try to load the adapter and its extra backends through a new allocator
    try {
      Allocator allocator = new AdapterAllocator(configDir, baseDir, filterFile);
      if (bundlePath != null) {
        item = bundlePath;
        allocator.getBundleConfig(bundlePath);
      }
      Iterator i = backendNames.iterator();
      while (i.hasNext()) {
        String backendName = (String)i.next();
        allocator.getBackendConfig(backendName);
      }
    } catch (AdapterConfigException e) {
      // cannot reload, just log and quit
      ConfigWrapper.getWDKLog().wrapperStackTraceMsg(null, item, e);
      ConfigWrapper.getWDKLog().errorMsg("Could not load adapter "+item+". Keeping the old version.");
      return;
    }
    // all went fine: do it for real
    if (bundlePath != null)
      bundleConfigs.remove(bundlePath);
    Iterator i = backendNames.iterator();
    while (i.hasNext()) {
      String backendName = (String)i.next();
      unfilteredBackends.remove(backendName);
      backends.remove(backendName);
      // is backend the last one from a bundle, then we remove it also
      Iterator it = bundleBackends.values().iterator();
      while (it.hasNext()) {
        List bb = (List)it.next();
        if (!bb.remove(backendName))
          continue;
        if (bb.size() == 0)
          it.remove();
        break;
      }
      // Dropping the pool and shutting its idle instances down means no pooled instance outlives
      // its old configuration.
      Vector v = (Vector)wrapperPool.remove(backendName);
      if (v != null) {
        // stop instances if any
        shutdownAll(v.iterator());
      }
    }
    // notify listener
    notifyReloaded();
  }

  /**
   * instanciates an adapter for a given name.
   *@param backendName name of the backend to instanciate an adapter for
   *@throws AdapterConfigException
   */
  private Wrapper createWrapper(String backendName) throws AdapterConfigException {
    // If the license denies this entry class, null is returned instead of an exception.
    BackendConfig backendConfig = getBackendConfig(backendName);
    // allows explicit creation of an instance
    Wrapper wrapper;
    String className = backendConfig.getProperty("entryClass");
    // it is time now to check the type of the adapter really
    try {
      if (ConfigWrapper.shouldCheckLicense()) {
        // check if this wrapper is allowed to run
        LicenseManager.checkResourcePermission("wrapperDeny."+className, "No");
      }
    } catch (PermissionException e) {
      ConfigWrapper.getWDKLog().errorMsg("Insufficient license privilege for adapter:"+
                                         backendName+": "+e);
      return null;
    }
    // try first at the extended creator level
    try {
      // A ClassCastException from the extended creator falls back to the basic creator. Only a
      // second failure is reported.
      wrapper = creator.create(backendName, backendConfig);
    } catch (ClassCastException e) {
      // Fallback: just use the basic CalreVik wrapper creator
      try {
        wrapper = creatorFallback.create(backendName, backendConfig);
      } catch (ClassCastException e2) {
        throw new AdapterConfigException("Unable to get adapter instance because adapter class could not be loaded:"+
                                         className+
                                         " Caught:"+
                                         e2, e2);
      }
    }
    // init it
    wrapper.init(backendConfig);
    return wrapper;
  }

  /**
   * determines if the given adapter has been created by this allocator.
   *@return <code>true</code> if the adapter has been created by this allocator
   */
  private boolean isCreatedWrapper(Wrapper wrapper) {
    // Ownership means made by either creator. This decides between pooling and shutdown in
    // release.
    return creator.hasCreatedWrapper(wrapper) || creatorFallback.hasCreatedWrapper(wrapper);
  }

  /** notifies that all given wrappers should shutdown. */
  private void shutdownAll(Iterator i) {
    // One failing shutdown does not stop the rest.
    while (i.hasNext()) {
      Wrapper w = (Wrapper)i.next();
      try {
        w.shutdown();
      } catch (Throwable t) {
        ConfigWrapper.getWDKLog().stackTraceMsg(t);
      }
    }
  }

  /** notifies the listener that the repository has been reloaded. */
  private void notifyReloaded() {
    // Listener errors are logged and swallowed so a completed reload is not reported as failed.
    if (listener == null)
      return; // listener is optional
    try {
      listener.WDKReloaded();
    } catch (Throwable t) {
      ConfigWrapper.getWDKLog().stackTraceMsg(t);
    }
  }

  /** 
   * returns the canonical path of this file, and tests the file support availability.
   *@param bundleName the name of the bundle file
   *@returns the canonicalBundleName
   */
  private String canonicalBundleName(String bundleName) throws AdapterConfigException {
      // Relative names resolve against the working directory. The canonical form makes every
      // spelling of one file give the same key. A missing file throws instead of returning a name.
      File f = new File(bundleName);
      try {
        f = new File(f.getAbsolutePath());
        String canonPath = f.getCanonicalPath();
        f = new File(canonPath);
        if (!f.exists())
          throw new AdapterConfigException("the bundle file for this adapter is not available: "+canonPath+
                                           "(or the corresponding backend is not available).\nFor backends, the property 'bundle' should be set in the configuration file.");
        return canonPath;
      } catch (IOException e) {
        ConfigWrapper.getWDKLog().stackTraceMsg(e);
        throw new AdapterConfigException("Impossible to extract unique name, caught:"+e, e);
      }
  }
}

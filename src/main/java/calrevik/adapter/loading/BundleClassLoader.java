package calrevik.adapter.loading;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Hashtable;

import calrevik.util.StreamUtil;

/**
 * loads classes from one particular bundle.
 */
class BundleClassLoader extends ClassLoader implements DynamicLoader {
  /** all the classes we have found */
  private Hashtable classes = new Hashtable();
  /** map of entries in the current bundle */
  private Hashtable bundleStreams = null;
  /** used for reading buffer */
  protected static final int BUFFER_SIZE = 2000;

  /**
   * constructor.
   *@param parent the parent ClassLoader in the delegation model
   */
  public BundleClassLoader(ClassLoader parent) {
    // The parent is the ClassLoaderSet that created this loader.
    super(parent);
  }

  /**
   * Load the class with the specified name and specified parent flag.
   *@param name the name of the class
   *@param resolve if <code>true</code> then resolve the class
   *@return the resulting <code>Class</code> object
   *@exception ClassNotFoundException if the class could not be found
   */
  public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // After a cache miss, super.loadClass asks the parent first and then calls findClass here,
    // which defines the class from the bundle streams.
    return loadClassLookup(name, resolve, true);
  }

  /**
   * Load the class with the specified name and parent flag, using the hierarchy delegation model or not.
   *@param name the name of the class
   *@param resolve if <code>true</code> then resolve the class
   *@param checkParent if <code>true</code> then delegate to the parent classloader
   *@return the resulting <code>Class</code> object
   *@exception ClassNotFoundException if the class could not be found
   */
  protected Class loadClassLookup(String name, boolean resolve, boolean checkParent) throws ClassNotFoundException {
    // With checkParent false only the local cache is consulted. ClassLoaderSet uses this so that a
    // lookup does not bounce back into itself, since it is this loader's parent.
    Class clazz = null;
    // Check the local cache first
    clazz = (Class)classes.get(name);
    if (clazz != null)
      return clazz;
    // delegate to the parent
    if (checkParent)
      return super.loadClass(name, resolve);
    // we can't find it
    throw new ClassNotFoundException(checkParent?(name+" not found in the classloader hierarchy"):
                                                 (name+" not found locally in the adapter bundle"));
  }

  /**
   * Find the class with the specified name.
   *@param name the name of the class
   *@return the resulting <code>Class</code> object
   *@exception ClassNotFoundException if the class could not be found
   */
  public synchronized Class findClass(String name) throws ClassNotFoundException {
    return findBundleClass(name, true);
  }

  /**
   * Find the class in the local bundle classes, and optionally try to delegate to parent first.
   *@param name the name of the class
   *@param checkParent if <code>true</code> then try the parent lookup first
   *@return the resulting <code>Class</code> object
   *@exception ClassNotFoundException if the class could not be found
   */
  protected Class findBundleClass(String name, boolean checkParent) throws ClassNotFoundException {
    // Check the local cache first
    Class clazz = (Class)classes.get(name);
    // The cache also guarantees each stream is read only once. A second read of the same
    // InputStream would find it already consumed.
    if (clazz != null)
      return clazz;
    if (checkParent) {
      try {
        clazz = super.findClass(name);
        if (clazz != null)
          return clazz;
      } catch (ClassNotFoundException e) {
        // ignore it
      }
    }
    // look for the class in streams from the bundle
    if (bundleStreams == null || !bundleStreams.containsKey(name))
      throw new ClassNotFoundException("Impossible to load class:"+name+" from the current bundle.");
    // try to load the class
    byte[] bytes = null;
    try {
      bytes = StreamUtil.getBytes((InputStream)bundleStreams.get(name));
    } catch (IOException e) {
      throw new ClassNotFoundException("Impossible to load class:"+name+
                                       " from the current bundle: an IO error occured:"+ e);
    }
    try {
      // Bundle classes get a domain with no code location and no signers.
      CodeSource cs    = new CodeSource(null, (CodeSigner[])null);
      ProtectionDomain pd = new ProtectionDomain( cs, null, null, null );
      // defineClass throws LinkageError when the bytes declare a different name or the class is
      // already defined. Either case is reported as ClassNotFoundException.
      clazz = defineClass(name, bytes, 0, bytes.length, pd);
      if (clazz != null)
        classes.put(name, clazz);
    } catch (LinkageError e) {
      e.printStackTrace();
      throw new ClassNotFoundException("Impossible to load class:"+name+
                                       " from the current bundle. "+
                                       "Check that the class is not corrupted and that package names in the compiled code "+
                                       "corresponds to "+name+
                                       " (case is important for class and package names) "+
                                       "Details of caught exception:"+e);
    }
    return clazz;
  }

  /**
   * Loads a class from the given bundle.
   *@param className the name of the class to load
   *@param entries map of bundle entries
   *@throws ClassNotFoundException
   */
  public synchronized Class loadFromBundle(String className, Hashtable entries) throws ClassNotFoundException {
    // The stream map is replaced on every call. The synchronized method keeps the map and the
    // lookup paired. Keys are class names.
    bundleStreams = entries;
    return loadClass(className);
  }

  public ClassLoader getClassLoader() {
    return this;
  }
}

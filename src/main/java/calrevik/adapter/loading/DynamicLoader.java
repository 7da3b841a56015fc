package calrevik.adapter.loading;

/**
 * A class loader of adapter classes: the loader of one bundle, or the set of all of them.
 */
public interface DynamicLoader {

  /**
   * Load the class with the specified name.
   *@param name the name of the class
   *@param resolve if <code>true</code> then resolve the class
   *@exception ClassNotFoundException if the class could not be found
   */
  public Class loadClass(String name, boolean resolve) throws ClassNotFoundException;
}

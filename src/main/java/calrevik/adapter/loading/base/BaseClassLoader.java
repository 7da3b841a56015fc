package calrevik.adapter.loading.base;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.net.URL;
import java.util.jar.JarFile;

/**
 * A class loader taking its classes and resources from the jar files added to it, after its parent.
 */
public class BaseClassLoader extends URLClassLoader {

  public BaseClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }

  /**
   * adds a jar file to the search path of this class loader.
   *@param jarName name of the jar
   *@param jar the opened jar file
   *@param file the jar file
   */
  protected void addJarFile(String jarName, JarFile jar, File file) throws IOException {
    addURL(file.toURI().toURL());
  }
}

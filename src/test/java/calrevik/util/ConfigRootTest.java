/*
 * Checks that ConfigRoot reads server.conf, and optionally a root properties file, into system
 * properties and derives its directory paths from the docs folder. It also checks that ConfigRoot
 * refuses to start on a missing folder, a missing conf or an unusable licence. Each test builds a
 * fresh www/docs/conf tree in a temporary folder with docs(). ConfigRoot keeps its state in static
 * fields and system properties, so forget() resets both after every test; without that, one test's
 * root or flags would leak into the next.
 */
package calrevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calrevik.server.security.PermissionException;
import calrevik.server.security.TestLicence;

public class ConfigRootTest {

  private static final TestLicence LICENCE = new TestLicence();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every property that a test or its conf files set, removed again in forget().
   */
  private static final String[] KEYS = { "calrevik.test.fromServerConf", "calrevik.test.fromRootFile",
      "calrevik.multiServerMode", "calrevik.wrapperUpdateURL", "calrevik.serverPath", ConfigRoot.LICENSE_FILE_PROPERTY };

  @After
  public void forget() {
    for (int i = 0; i < KEYS.length; i++) System.getProperties().remove(KEYS[i]);
    // Cleared so that the next test's isInitialized() and getRoot() checks start from an
    // uninitialized ConfigRoot.
    ConfigRoot.initialized = false;
    ConfigRoot.root = null;
  }

  /**
   * Creates tmp/www/docs/conf holding server.conf with the given text and a default licence, then
   * returns the docs folder, which ConfigRoot takes as its root.
   */
  private File docs(String serverConf) throws Exception {
    File conf = new File(tmp.getRoot(), "www/docs/conf");
    conf.mkdirs();
    write(new File(conf, "server.conf"), serverConf);
    LICENCE.write(TestLicence.defaultLines(), new File(conf, ConfigRoot.DEFAULT_LICENSE_FILE));
    return conf.getParentFile();
  }

  private static void write(File f, String text) throws IOException {
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  @Test
  public void loadsServerConfIntoSystemProperties() throws Exception {
    File docs = docs("calrevik.test.fromServerConf=yes\ncalrevik.multiServerMode=on\n"
        + "calrevik.wrapperUpdateURL=http://127.0.0.1:8080/wrappers\n");
    assertFalse(ConfigRoot.isInitialized());
    // The trailing slash is accepted; the root is still reported as the canonical docs path.
    ConfigRoot config = new ConfigRoot(docs.getPath() + "/");
    assertTrue(ConfigRoot.isInitialized());
    assertEquals("yes", System.getProperty("calrevik.test.fromServerConf"));
    String home = tmp.getRoot().getCanonicalPath();
    assertEquals(docs.getCanonicalPath(), ConfigRoot.getRoot());
    assertEquals(ConfigRoot.getRoot(), config.rootPath);
    // The derived paths hang off home, two levels above docs: www/wrappers, lib/wrapper and
    // www/docs/conf/filters.xml.
    assertEquals(new File(home, "www/wrappers").getPath(), ConfigRoot.wrappersPath);
    assertEquals(new File(home, "lib/wrapper"), ConfigRoot.customLibDir);
    assertEquals(new File(home, "www/docs/conf/filters.xml"), ConfigRoot.filtersFile);
    assertTrue(ConfigRoot.isMultiServerMode());
    assertEquals("http://127.0.0.1:8080/wrappers", ConfigRoot.getDefaultWrapperUpdateURL());
  }

  @Test
  public void rootFileIsLoadedAndNamesServerConf() throws Exception {
    File docs = docs("calrevik.test.fromServerConf=default\n");
    write(new File(docs, "conf/other.conf"), "calrevik.test.fromServerConf=other\n");
    File rootFile = new File(docs, "start.properties");
    // The root is given as a file rather than a folder. Its properties are loaded, and
    // calrevik.serverPath, resolved against docs, names the conf to read in place of
    // conf/server.conf, so "other" wins over "default".
    write(rootFile, "calrevik.test.fromRootFile=1\ncalrevik.serverPath=/conf/other.conf\n");
    new ConfigRoot(rootFile.getPath());
    assertEquals("1", System.getProperty("calrevik.test.fromRootFile"));
    assertEquals("other", System.getProperty("calrevik.test.fromServerConf"));
    assertEquals(docs.getCanonicalPath(), ConfigRoot.getRoot());
    // multiServerMode is not set here, which reads as false.
    assertFalse(ConfigRoot.isMultiServerMode());
  }

  @Test
  public void missingRootOrServerConfIsAConfigException() throws Exception {
    // One path does not exist and the other is an empty folder with no conf/server.conf; both must
    // fail with ConfigException and leave no root behind.
    String[] roots = { new File(tmp.getRoot(), "nowhere").getPath(), tmp.newFolder("empty").getPath() };
    for (int i = 0; i < roots.length; i++) {
      try {
        new ConfigRoot(roots[i]);
        fail(roots[i]);
      } catch (ConfigException e) {
        assertFalse(ConfigRoot.isInitialized());
      }
    }
    assertNull(ConfigRoot.getRoot());
  }

  @Test
  public void startNeedsTheLicenceServerConfNames() throws Exception {
    // server.conf names other.lic as the licence, which docs() did not write, so the default
    // licence beside it is not enough.
    File docs = docs("calrevik.licenseFile=other.lic\n");
    try {
      new ConfigRoot(docs.getPath());
      fail("started without the named licence");
    } catch (PermissionException e) {
      assertFalse(ConfigRoot.isInitialized());
    }
    // A licence whose expiration date has passed is refused with PermissionException as well.
    LICENCE.write(new String[] {"startup:expirationDate:date:2000-01-01"}, new File(docs, "conf/other.lic"));
    try {
      new ConfigRoot(docs.getPath());
      fail("started with an expired licence");
    } catch (PermissionException e) {
      assertFalse(ConfigRoot.isInitialized());
    }
    // With a valid licence under the named file the same folder now starts, so a failed start
    // leaves nothing that blocks a later one.
    LICENCE.write(TestLicence.defaultLines(), new File(docs, "conf/other.lic"));
    new ConfigRoot(docs.getPath());
    assertTrue(ConfigRoot.isInitialized());
  }
}

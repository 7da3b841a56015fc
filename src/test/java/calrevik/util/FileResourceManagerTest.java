/*
 * Checks that FileResourceManager loads a bundle named base_locale.properties from the i18n folder
 * under the given root and fills placeholders in compound messages. When a requested bundle is
 * missing, it keeps its current locale.
 */
package calrevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileResourceManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsTheLocaleBundleFromTheFolder() throws Exception {
    File i18n = tmp.newFolder("i18n");
    FileWriter w = new FileWriter(new File(i18n, "jsp_fr.properties"));
    w.write("Page.Title=Recherche {0}\n");
    w.close();
    // Arguments are the root folder, the bundle base names and the initial locale; the file
    // written above is i18n/jsp_fr.properties under that root.
    FileResourceManager res = new FileResourceManager(tmp.getRoot().getPath(), new String[] { "jsp" }, "fr");
    res.loadBundle("fr");
    assertEquals("fr", res.getLocale());
    // {0} is replaced by the first argument.
    assertEquals("Recherche news", res.getCompoundMessage("Page.Title", new Object[] { "news" }));
    try {
      res.loadBundle("en");
      fail("no jsp_en.properties");
    } catch (ConfigException e) {
      // The failed load leaves the French bundle in place.
      assertEquals("fr", res.getLocale());
    }
  }
}

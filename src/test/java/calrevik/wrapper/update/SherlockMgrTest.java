/*
 * Runs SherlockMgr as a separate Java process against a temporary install tree holding sample
 * plug-ins copied from the /sherlock test resources. Each test then checks the exit code, the
 * printed output, and the files left in the back-end folder and in domains.conf.
 */
package calrevik.wrapper.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calrevik.data.Domain;
import calrevik.data.DomainConfigTest;

/**
 * SherlockMgr run as its users run it, on a made-up install tree: it turns
 * plain and BinHex plug-ins into wrappers and refuses other files.
 */
public class SherlockMgrTest {

  /**
   * A fresh temporary folder for each test, so every test starts from the tree installTree builds.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File docs;
  private File backends;

  @Before
  public void installTree() throws Exception {
    docs = tmp.newFolder("www", "docs");
    new File(docs, "conf").mkdir();
    write(new File(docs, "conf/client.conf"), "");
    // The starting domain list, coreDomain only; tests compare domains.conf with this text to see
    // what SherlockMgr added or left alone.
    write(new File(docs, "conf/domains.conf"),
        "calrevik.domains=coreDomain\ncalrevik.domain.coreDomain=core/demo\n");
    // The back-end folder sits under www/wrappers beside www/docs, matching the domain paths
    // core/sherlockBackends/<name> asserted below.
    backends = new File(tmp.getRoot(), "www/wrappers/core/sherlockBackends");
    backends.mkdirs();
    String[] names = { "example.src", "news.hqx", "notes.src" };
    for (int i = 0; i < names.length; i++) {
      // Each resource is copied over any earlier copy, and the stream is closed here because
      // Files.copy does not close it.
      InputStream in = getClass().getResourceAsStream("/sherlock/" + names[i]);
      Files.copy(in, new File(backends, names[i]).toPath(), StandardCopyOption.REPLACE_EXISTING);
      in.close();
    }
  }

  private static void write(File f, String text) throws Exception {
    // ISO-8859-1 maps each char to one byte, the same charset read and domains decode with.
    Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(backends, name).toPath()), StandardCharsets.ISO_8859_1);
  }

  private String domains() throws Exception {
    return new String(Files.readAllBytes(new File(docs, "conf/domains.conf").toPath()), StandardCharsets.ISO_8859_1);
  }

  /** Runs SherlockMgr in its own JVM (it ends with System.exit); returns exit code and output. */
  private Object[] run(String[] args) throws Exception {
    // Five fixed slots come first: the java launcher, -cp, this JVM's class path, the main class,
    // and the word SherlockMgr as its first argument. The caller's arguments follow.
    String[] cmd = new String[5 + args.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = SherlockMgr.class.getName();
    cmd[4] = "SherlockMgr";
    System.arraycopy(args, 0, cmd, 5, args.length);
    // Merging stderr into stdout and reading it all before waitFor keeps the child from stalling
    // on a full pipe, and lets its messages serve as assertion text.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(readAll(p.getInputStream()), StandardCharsets.ISO_8859_1);
    return new Object[] { Integer.valueOf(p.waitFor()), out };
  }

  private static byte[] readAll(InputStream in) throws Exception {
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // The loop ends when read returns -1 at end of stream; read never returns 0 here because buf
    // is not empty.
    int n;
    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
    return b.toByteArray();
  }

  @Test
  public void plainPluginBecomesAWrapperInTheSherlockDomain() throws Exception {
    // -d names the docs folder and -l the language of the generated properties file; without -dom
    // the plug-in goes into the domain Sherlock.
    Object[] r = run(new String[] { "-d", docs.getPath(), "-l", "en", "example.src" });
    assertEquals(r[1].toString(), 0, ((Integer) r[0]).intValue());
    String conf = read("example.conf");
    assertTrue(conf, conf.contains("bundle=core/Sherlock.jar\n"));
    assertTrue(conf, conf.contains("query=title,body,full-text\n"));
    assertTrue(conf, conf.contains("result=title,body,score\n"));
    assertTrue(conf, conf.contains("host=www.example.com\n"));
    assertTrue(conf, conf.contains("supportsUpdate=true\nupdateURL=http://127.0.0.1/plugins/example.src\n"));
    assertTrue(conf, conf.contains("image=sherlock\n"));
    assertTrue(read("example_en.properties").contains("description=Example Search - the whole example.com site\n"));
    // Sherlock is appended to calrevik.domains and its path is added as a new last line, while the
    // existing lines keep their order.
    assertEquals("calrevik.domains=coreDomain,Sherlock\ncalrevik.domain.coreDomain=core/demo\n"
        + "calrevik.domain.Sherlock=core/sherlockBackends/example\n", domains());
    assertTrue(read("SherlockProps.conf").contains("example.domain=Sherlock"));
  }

  @Test
  public void binHexPluginIsDecodedThenConvertedIntoTheGivenDomain() throws Exception {
    // Replaces the made-up list with the domains.conf shipped under the working directory's
    // www/docs/conf, so the result can be loaded as the server loads it.
    Files.copy(new File("www/docs/conf/domains.conf").toPath(), new File(docs, "conf/domains.conf").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    Object[] r = run(new String[] { "-d", docs.getPath(), "-l", "en", "-dom", "News", "news.hqx" });
    assertEquals(r[1].toString(), 0, ((Integer) r[0]).intValue());
    // The BinHex file is gone once it has been decoded into news.src.
    assertFalse(new File(backends, "news.hqx").exists());
    assertTrue(read("news.src").startsWith("# Sherlock plug-in of a made-up news site"));
    String conf = read("news.conf");
    assertTrue(conf, conf.contains("result=title,body,date\nmodificationKey=(date)date\n"));
    assertTrue(conf, conf.contains("supportsUpdate=false\n"));
    assertTrue(conf, conf.contains("sherlockSource=news.src\n"));
    assertTrue(domains().endsWith("calrevik.domain.News=core/sherlockBackends/news\n"));
    // the shipped (empty) list now holds the domain, as the server reads it
    Properties list = new Properties();
    list.load(new java.io.StringReader(domains()));
    Domain root = DomainConfigTest.loadServerTree(list).getRootDomain();
    // Exactly one sub-domain means the conversion added News and nothing else.
    assertEquals(1, root.getSubDomainsCount());
    assertEquals("News", ((Domain) root.getSubDomains().nextElement()).getInternalName());
  }

  @Test
  public void pluginWithTwoInterpretTagsListsEachResultColumnOnce() throws Exception {
    // String.replace changes every "<interpret" in example.src, putting an extra interpret block
    // with <p> item bounds in front of each; the result columns must still appear once each.
    write(new File(backends, "twice.src"), read("example.src").replace("<interpret",
        "<interpret\n   resultItemStart=\"<p>\"\n   resultItemEnd=\"</p>\"\n>\n<interpret"));
    Object[] r = run(new String[] { "-d", docs.getPath(), "-l", "en", "twice.src" });
    assertEquals(r[1].toString(), 0, ((Integer) r[0]).intValue());
    String conf = read("twice.conf");
    assertTrue(conf, conf.contains("result=title,body,score\n"));
  }

  @Test
  public void fileThatIsNotAPluginIsRefused() throws Exception {
    Object[] r = run(new String[] { "-d", docs.getPath(), "-l", "en", "notes.src" });
    // Exit code 1 and the refusal message, with no conf written and domains.conf unchanged.
    assertEquals(1, ((Integer) r[0]).intValue());
    assertTrue(r[1].toString(), r[1].toString().contains("is not a Sherlock plug-in: no SEARCH tag found."));
    assertFalse(new File(backends, "notes.conf").exists());
    assertEquals("calrevik.domains=coreDomain\ncalrevik.domain.coreDomain=core/demo\n", domains());
  }
}

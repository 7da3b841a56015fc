/*
 * Builds one temporary install tree holding the bundle demo/Echo, compiled and zipped here, and
 * serves update sites from a JDK HttpServer on 127.0.0.1. Each test appends a site URL to
 * server.conf, runs UpdateManager for demo/Echo, and checks the reported remote status and the
 * installed jar's bytes. The tree, the site and the installed bundle are shared by all tests.
 */
package calrevik.wrapper.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cryptix.util.core.Hex;

import calrevik.server.security.CryptoKeys;
import calrevik.server.security.TestLicence;

/**
 * The wrapper update as the updater window runs it: an install tree holding the bundle demo/Echo.jar
 * and an update site on 127.0.0.1 offering a newer one.
 */
public class UpdateManagerTest {
  /**
   * One folder for the whole class, so tests see each other's changes to server.conf and to the
   * installed bundle.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static byte[] echoClass;
  private static byte[] newBundle;
  private static HttpServer site;
  private static File docs;
  private static File bundle;

  @BeforeClass
  public static void installTreeAndSite() throws Exception {
    File home = tmp.getRoot();
    docs = new File(home, "www/docs");
    new File(docs, "conf").mkdirs();
    new File(home, "lib/wrapper").mkdirs();
    // The path is relative, so this needs the working directory to be the project root; otherwise
    // listFiles returns null and the loop fails.
    File[] conf = new File("www/docs/conf").listFiles();
    for (int i = 0; i < conf.length; i++)
      Files.copy(conf[i].toPath(), new File(docs, "conf/" + conf[i].getName()).toPath());
    // The single domain Demo at demo/Echo is why collectSources below finds exactly one source.
    Files.write(new File(docs, "conf/domains.conf").toPath(),
        "calrevik.domains=Demo\ncalrevik.domain.Demo=demo/Echo\n".getBytes());
    TestLicence licence = new TestLicence();
    // Writes a licence with the default lines into conf, next to the copied configuration.
    licence.write(TestLicence.defaultLines(), new File(docs, "conf/calrevik.lic"));
    // the wrapper of the adapter tests, compiled here
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp",
        System.getProperty("java.class.path"), "-d", home.getPath(), "src/test/resources/wrappers/custom/demo/Echo/Echo.java"));
    // javac writes the class under its package path below home; echoClass must be read before
    // bundle is first called on the next line.
    echoClass = Files.readAllBytes(new File(home, "custom/demo/Echo/Echo.class").toPath());
    newBundle = bundle("# the newer bundle\n");
    bundle = new File(home, "www/wrappers/demo/Echo.jar");
    bundle.getParentFile().mkdirs();
    Files.write(bundle.toPath(), bundle(""));
    // The installed jar has no extra conf lines and is dated 2001-01-01 in the default time zone,
    // earlier than the 2020-01-01 in the site's index.
    bundle.setLastModified(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2001-01-01").getTime());

    // Port 0 lets the system pick a free port, which tests read back with
    // site.getAddress().getPort().
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The index text holds a date and the file name Echo.jar, and requests ending in /Echo.jar get
    // newBundle.
    site.createContext("/wrappers/demo/", serve("# demo bundles\n\n2020-01-01\nEcho.jar\n", "/Echo.jar", newBundle));
    site.start();
  }

  /** A site folder that serves the Echo bundle's index, one file beside it, and 404 for the rest. */
  private static HttpHandler serve(final String index, final String fileEnd, final byte[] file) {
    return new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // The path ending picks the body: the Echo bundle index, the one named file, or null for
        // anything else.
        byte[] body = path.endsWith("/Echo-bundle-index.txt") ? index.getBytes()
            : path.endsWith(fileEnd) ? file : null;
        // A length of -1 sends the 404 with no body, so only a 200 writes the response stream.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
          OutputStream out = exchange.getResponseBody();
          out.write(body);
          out.close();
        }
        exchange.close();
      }
    };
  }

  /** The bundle demo/Echo: the Echo wrapper, its conf followed by the given lines, a wrapper licence. */
  private static byte[] bundle(String confEnd) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream jar = new ZipOutputStream(bytes);
    // Echo.class and Echo.conf match the compiled Echo wrapper, and Echo.license holds the hex of
    // the encrypted licence lines.
    jar.putNextEntry(new ZipEntry("custom/demo/Echo/Echo.class"));
    jar.write(echoClass);
    jar.putNextEntry(new ZipEntry("custom/demo/Echo/Echo.conf"));
    jar.write(Files.readAllBytes(new File("src/test/resources/wrappers/custom/demo/Echo/Echo.conf").toPath()));
    jar.write(confEnd.getBytes());
    jar.putNextEntry(new ZipEntry("custom/demo/Echo/Echo.license"));
    jar.write(Hex.toString(CryptoKeys.encrypt(
        "wrapperName=custom/demo/Echo\nwrapperType=CORE\nnumberOfFilesIntoBundle=0\n".getBytes("8859_1"))).getBytes());
    jar.close();
    return bytes.toByteArray();
  }

  @AfterClass
  public static void stopSite() {
    // Stops the site at once, without waiting for exchanges in progress.
    site.stop(0);
  }

  /** Lists the wrappers, updates them all against the site at base; returns the status of demo/Echo. */
  private static UpdateStatus update(String base, Vector messages) throws Exception {
    // APPEND without CREATE needs server.conf to exist already, which the copied shipped conf
    // provides; each call adds one more line to it.
    Files.write(new File(docs, "conf/server.conf").toPath(), ("calrevik.wrapperUpdateURL=" + base + "\n").getBytes(),
        java.nio.file.StandardOpenOption.APPEND);
    final Vector sink = messages;
    ValueHolder timeout = new ValueHolder();
    timeout.setValue(5000);
    UpdateManager manager = new UpdateManager(docs.getPath(), new DefaultUpdateTaskFactory(), false, new StringListener() {
      public void handleString(String msg) {
        sink.add(msg);
      }
    }, timeout);
    UpdateSource[] sources = manager.collectSources();
    assertEquals(1, sources.length);
    assertEquals("demo/Echo", sources[0].getBackendName());
    assertEquals(base + "/demo/", sources[0].getUrl().toString());
    final UpdateStatus[] result = new UpdateStatus[1];
    manager.configure(new String[] {sources[0].getBackendName()}, new PairListener() {
      public void handlePair(String name, UpdateStatus status) {
        result[0] = status;
      }
    });
    // run is called on this thread, and result[0] is read after it returns.
    manager.run();
    return result[0];
  }

  @Test
  public void newerBundleOnTheSiteIsInstalled() throws Exception {
    Vector messages = new Vector();
    UpdateStatus status = update("http://127.0.0.1:" + site.getAddress().getPort() + "/wrappers", messages);
    // An empty message list means the listener was handed no messages during the update.
    assertEquals(messages.toString(), 0, messages.size());
    assertEquals(UpdateStatus.NEW_VERSION, status.getRemoteStatus());
    assertArrayEquals(newBundle, Files.readAllBytes(bundle.toPath()));
  }

  @Test
  public void bundleIsRestoredWhenAFileOfTheIndexIsMissingOnTheSite() throws Exception {
    // This index lists Readme.txt and Echo.jar, but only Readme.txt is served and Echo.jar gets
    // 404; the update must report UNREACHABLE and leave the installed jar byte for byte as before.
    site.createContext("/partial/demo/", serve("2999-01-01\nReadme.txt\nEcho.jar\n", "/Readme.txt", "read me\n".getBytes()));
    byte[] before = Files.readAllBytes(bundle.toPath());
    UpdateStatus status = update("http://127.0.0.1:" + site.getAddress().getPort() + "/partial", new Vector());
    assertEquals(UpdateStatus.UNREACHABLE, status.getRemoteStatus());
    assertArrayEquals(before, Files.readAllBytes(bundle.toPath()));
  }

  @Test
  public void siteThatDoesNotAnswerIsReported() throws Exception {
    // Binding port 0 and closing the socket right away leaves a port with nothing listening, so
    // the connection fails.
    ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    int port = closed.getLocalPort();
    closed.close();
    byte[] before = Files.readAllBytes(bundle.toPath());
    UpdateStatus status = update("http://127.0.0.1:" + port + "/wrappers", new Vector());
    assertEquals(UpdateStatus.UNREACHABLE, status.getRemoteStatus());
    assertArrayEquals(before, Files.readAllBytes(bundle.toPath()));
  }
}

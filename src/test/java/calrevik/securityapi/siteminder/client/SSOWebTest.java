/*
 * Starts, once for the class, a local SMTP server, a search server in console mode on a test tree
 * with the SiteMinder provider enabled, and Jetty serving a copy of the web application. The tests
 * then send plain HTTP requests to /index.html and check the status, the page text and the
 * monitor's client count. The policy file is named through a system property before the server is
 * built. The copied client.properties is rewritten so that the web application reaches this
 * server's registry port. stop() shuts everything down in reverse order and clears the properties
 * set here, so later tests in the same JVM do not inherit them.
 */
package calrevik.securityapi.siteminder.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import calrevik.server.control.ServerMonitor;
import calrevik.server.control.TestServer;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;

/**
 * The SiteMinder filter and login servlet in Jetty, as the project's web application (src/main/webapp)
 * configures them, in front of a running server (ServerMonitor in console mode, behind a licence made here)
 * configured for the SiteMinder provider, the stand-in policy server knowing the session tok-ann
 * of the user ann. The web application is a copy whose WEB-INF/client.properties names the server's registry port.
 */
public class SSOWebTest {
    /**
     * The system property the server takes its provider list from; it is set before the
     * ServerMonitor is built and cleared in stop().
     */
    private static final String PROVIDERS = "calrevik.security.providers";
    private static final String PROVIDER = "calrevik.securityapi.siteminder.server.SiteminderAuthenticationProvider";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static GreenMail smtp;
    private static ServerMonitor monitor;
    private static Server jetty;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        File policy = tmp.newFile("policy.properties");
        // Policy entries: an agent named calrevik, the session token tok-ann mapped to user ann,
        // and ann's distinguished name. No token tok-eve is listed, which is what
        // refusedSessionIsTurnedAway relies on.
        Files.write(policy.toPath(), "agent.calrevik=\nsession.tok-ann=ann\nuser.ann=cn=Ann,dc=example\n".getBytes("8859_1"));
        System.setProperty("netegrity.siteminder.policy", policy.getPath());
        smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        TestServer tree = new TestServer(tmp.newFolder("home"), smtp.getSmtp().getPort());
        // as -D, which stays in force over conf/user.conf (where earlier runs in this JVM loaded it from)
        System.setProperty(PROVIDERS, "jdbc," + PROVIDER);
        tree.createAccounts(new String[] {"alice", "alice-pw"}, new calrevik.client.QueryControlImpl[0]);
        // The English bundle is loaded from the tree's docs folder before the monitor is built.
        ResourceBundle.init(new ServerResourceManagerImpl(tree.docs.getPath()));
        ResourceBundle.loadBundle("en");
        monitor = new ServerMonitor(ServerMonitor.CONSOLE_MODE, tree.docs.getPath());

        File webapp = tmp.newFolder("webapp");
        TestServer.copyAll(new File("src/main/webapp"), webapp);
        TestServer.copyAll(new File("src/main/webapp/WEB-INF"), new File(webapp, "WEB-INF"));
        File clientConf = new File(webapp, "WEB-INF/client.properties");
        // Only the exact text "calrevik.client.port=2992" is replaced. If the shipped file differs
        // in value or spacing, the web application keeps its own port and does not reach this
        // server.
        Files.write(clientConf.toPath(), new String(Files.readAllBytes(clientConf.toPath()), "8859_1")
                .replace("calrevik.client.port=2992", "calrevik.client.port=" + tree.registryPort).getBytes("8859_1"));

        // Port 0 lets the operating system pick a free port; the real port is read back from the
        // first connector after start.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext(webapp.getPath(), "/");
        // Classes are looked up on the test class path first, so the web application uses the same
        // server and client classes as the test JVM.
        app.setParentLoaderPriority(true);
        // JSP support, as a container gives it: SSOLogin takes its PageContext from the JSP engine
        app.setAttribute("org.eclipse.jetty.containerInitializers",
                Arrays.asList(new ContainerInitializer[] {new ContainerInitializer(new JettyJasperInitializer(), null)}));
        // The starter runs the container initializers named in the attribute above when the
        // context starts, which is what sets up the JSP engine.
        app.addBean(new ServletContainerInitializersStarter(app), true);
        jetty.setHandler(app);
        jetty.start();
        // The port is read only after start, once the connector is bound.
        port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each resource is stopped only if start() got that far, so a failed start does not also
        // fail here with a NullPointerException.
        if (jetty != null)
            jetty.stop();
        if (monitor != null)
            monitor.shutdown();
        if (smtp != null)
            smtp.stop();
        TestServer.forgetSettings();
        System.clearProperty(PROVIDERS);
        System.clearProperty("netegrity.siteminder.policy");
    }

    @Test
    public void requestWithoutSiteminderCookieIsAnError() throws Exception {
        HttpURLConnection c = get(null);
        assertEquals(500, c.getResponseCode());
        assertTrue(body(c).indexOf("no cookie named SMSESSION") >= 0);
    }

    @Test
    public void acceptedSessionIsLoggedInToTheServerAndPasses() throws Exception {
        // The count is taken before the request, so clients logged in by other tests do not
        // matter; a login must raise it by exactly one.
        int clients = monitor.getClientCount();
        HttpURLConnection c = get("SMSESSION=tok-ann");
        String page = body(c);
        assertEquals(page, 200, c.getResponseCode());
        assertTrue(page.indexOf("You are logged in to Calrevik.") >= 0);
        assertEquals(clients + 1, monitor.getClientCount());
        // the HTTP session is logged in: the next request passes the filter without a new login
        String httpSession = c.getHeaderField("Set-Cookie").split(";")[0];
        c = get("SMSESSION=tok-ann; " + httpSession);
        assertEquals(200, c.getResponseCode());
        // The count is unchanged: a second login would have raised it to clients + 2.
        assertEquals(clients + 1, monitor.getClientCount());
    }

    @Test
    public void refusedSessionIsTurnedAway() throws Exception {
        // tok-eve is not in the policy file, so the provider has no user for it and the server
        // refuses the login.
        HttpURLConnection c = get("SMSESSION=tok-eve");
        assertEquals(500, c.getResponseCode());
        String page = body(c);
        assertTrue(page.indexOf("Misconfiguration of ECI server") >= 0);
        assertTrue(page.indexOf("Login refused by the Calrevik server") >= 0);
        assertNotNull("the login servlet opened an HTTP session", c.getHeaderField("Set-Cookie"));
    }

    /**
     * Every request carries the sm_user header naming ann; the Cookie header is added only when
     * one is given.
     */
    private static HttpURLConnection get(String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("sm_user", "ann");
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        // For statuses of 400 and above the body is on the error stream, and getInputStream would
        // throw instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body as one token.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}

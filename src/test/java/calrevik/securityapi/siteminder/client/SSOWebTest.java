package calrevik.securityapi.siteminder.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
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
import org.junit.Test;

/**
 * The SiteMinder filter and login servlet in Jetty, as the project's web application (src/main/webapp)
 * configures them.
 */
public class SSOWebTest {
    private static Server jetty;
    private static int port;

    @BeforeClass
    public static void startContainer() throws Exception {
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        app.setParentLoaderPriority(true);
        // JSP support, as a container gives it: SSOLogin takes its PageContext from the JSP engine
        app.setAttribute("org.eclipse.jetty.containerInitializers",
                Arrays.asList(new ContainerInitializer[] {new ContainerInitializer(new JettyJasperInitializer(), null)}));
        app.addBean(new ServletContainerInitializersStarter(app), true);
        jetty.setHandler(app);
        jetty.start();
        port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopContainer() throws Exception {
        jetty.stop();
    }

    @Test
    public void requestWithoutSiteminderCookieIsAnError() throws Exception {
        HttpURLConnection c = get(null);
        assertEquals(500, c.getResponseCode());
        assertTrue(body(c).indexOf("no cookie named SMSESSION") >= 0);
    }

    @Test
    public void sessionNotLoggedInGoesToTheLoginServlet() throws Exception {
        // no Calrevik server at the address of WEB-INF/client.properties: the login servlet turns the user away
        HttpURLConnection c = get("SMSESSION=tok-ann");
        assertEquals(500, c.getResponseCode());
        assertTrue(body(c).indexOf("Misconfiguration of ECI server") >= 0);
        assertNotNull("the login servlet opened an HTTP session", c.getHeaderField("Set-Cookie"));
    }

    private static HttpURLConnection get(String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("sm_user", "ann");
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}

/*
 * Checks whether the locally launched web server answers HTTP requests. isRunning sends a GET for
 * a test page to this machine's own address on the configured port, and treats an answer with a
 * status below 300, or from 400 to 499, as running. Any redirect, server error or exception counts
 * as not running. The "web" command name and the log prefix feed the shared ProcessLauncher
 * behaviour.
 */
package calrevik.server.control;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Provide methods and dependencies to check the JSP web server.
 *
 */
class JspControl extends ProcessLauncher { //NO_UCD

    JspControl() {
    }

    /**
     * Tests if the server, launched locally, is running.
     */
    @Override
    public boolean isRunning() {
    	boolean needEcho = Boolean.getBoolean("calrevik.echoCmd");
    	String sRequest = System.getProperty("calrevik.jsp.testPage", "home.html").trim();

    	try {
    		// The port comes from calrevik.jsp.port (default 2828) and the page from
    		// calrevik.jsp.testPage (default home.html).
    		int nServerPort = Integer.valueOf(System.getProperty("calrevik.jsp.port", "2828"));

    		if (needEcho) 
    			System.err.println(getLogPrefix()+"checking connection with server ("+nServerPort+")");
    		
    		NVPair[] nameValuePairs = new NVPair[] {new NVPair("User-Agent", "askOnce launcher (V2.0; Example Corp; support@company.example; Feb 2001)")};
            String serverAddress = InetAddress.getLocalHost().getHostAddress();

            // These are static defaults of the HTTPClient library, so the two-minute timeout and
            // the ban on user interaction also hold for every HTTPConnection created later in this
            // JVM.
            HTTPConnection.setDefaultTimeout(120000); // 2min
            HTTPConnection.setDefaultAllowUserInteraction(false);
            // Exempts the local address from any configured proxy, so the probe reaches the local
            // server directly.
            HTTPConnection.dontProxyFor(serverAddress);

   		    HTTPConnection connection = new HTTPConnection(serverAddress, nServerPort);
            HTTPResponse response = connection.Get(sRequest, (String) null, nameValuePairs);

            // Any HTTP answer except a redirect or a server error means the server is up. For
            // example, 200 or 404 returns true, while 302 or 503 returns false.
            if ((response.getStatusCode() >= 300 && response.getStatusCode() < 400) || (response.getStatusCode() >= 500)) {
    			if (needEcho)
    				System.err.println(getLogPrefix()+"unable to connect with server, received: "+response.getReasonLine());

    			return false;
            }
    		return true;

    	} catch(IOException ex) {
    		if (needEcho)
    			System.err.println(getLogPrefix()+"unable to connect with server, caught:\n"+ex);
    		return false;
    	} catch(ModuleException ex) {
    		if (needEcho)
    			System.err.println(getLogPrefix()+"unable to connect with server, caught: "+ex.getMessage());
    		return false;
    	} catch(ParseException ex) {
    		if (needEcho)
    			System.err.println(getLogPrefix()+"unable to connect with server, caught: "+ex.getMessage());
    		return false;
    	}
    }

    @Override
    String getCommand() {
        return "web";
    }

    /** Return the log PREFIX for the messages */
    @Override
    String getLogPrefix() { return LOG_PREFIX; }

    /** Common log prefix */
    private static final String LOG_PREFIX = "<jsp> ";
}

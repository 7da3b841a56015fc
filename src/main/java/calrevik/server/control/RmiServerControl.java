/*
 * Checks and stops the Calrevik server through the RMI registry. isRunning first reuses a cached
 * RmiApi reference and calls getClientProperty as a liveness probe; if that fails, it looks the
 * server up again and caches the new reference. stop first asks the server to shut itself down
 * over RMI with the stored password, and only if that fails falls back to the inherited stop. The
 * static helpers build the rmi URL from system properties and do the registry lookup for both
 * paths. getExtraArgs turns the host and mode into launch options.
 */
package calrevik.server.control;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import calrevik.rmiapi.ECIRmiProperties;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.util.ResourceBundle;

/**
 * Provide methods and dependencies to check and stop the Calrevik server.
 */
class RmiServerControl extends ProcessLauncher {

	/**
	 * Launcher host name (or IP address) passed to the server.
	 */
	private String host;

    /**
     * Current display mode of the server.
     */
    private int mode;

    /**
     * Authenticate token.
     */
    private String password;

    /**
     * Remote reference cached by isRunning, so later checks skip the registry lookup while it
     * still answers.
     */
    private RmiApi remoteApi;

    /**
     * Tracks whether the last probe hit a NoRouteToHost failure, so the loss and recovery messages
     * are each printed once per transition.
     */
    private boolean connected = true;


    RmiServerControl(String host, int mode, String passwd) {
        this.host = host;
        this.mode = mode;
        password = passwd;
    }

    @Override
    String getExtraArgs() {
        // Example: host "h1" with mode 1 gives " -l h1 -nogui"; mode 2 adds " -service"; any other
        // mode adds no flag.
        String res = "";

        if (this.host != null && this.host.length() > 0)
            res += " -l " + host; //sets the launcher host to use

        if (this.mode == 1)
            res += " -nogui"; //launch the server in without GUI mode

        if (this.mode == 2) res += " -service";

        return res;
    }

    @Override
    public boolean isRunning() {
		boolean needEcho = Boolean.getBoolean("calrevik.echoCmd");
		if (this.remoteApi!=null) { //(1) we have the remote reference
			try {
				String url = getServerUrl();
				logMessage(needEcho, "checking connection with server ("+url+")");

				// A non-null answer to this property request is the only proof of life; null
				// counts as not running.
				Object res = this.remoteApi.getClientProperty("calrevik.clientVisibleProperties");
				boolean isRunning = (res!=null);
				if (!this.connected && isRunning) {
					this.connected = true;
					logMessage(true, "network connection re-established with server.");
				}
				return isRunning;
			} catch(RemoteException ex) {
				// An unreachable route counts as a temporary network loss, so the server is still
				// reported as running. The warning is logged only on the first such failure.
				if (ex.getMessage().indexOf("NoRouteToHostException")>-1) {
					if( this.connected ) {
						this.connected = false;
						logMessage(true, "Warning: temporary lost network connection with server.");
					}
					return true;
				}
				// Any other failure falls through to a fresh lookup in step (2).
				logMessage(needEcho, "unable to get client property from server [1st try], caught:\n"+ex);
			} catch(Exception ex) { logMessage(needEcho, "unable to connect with server [1st try], caught:\n"+ex); }
		}
		// (2) get the remote reference
		try {
			String url = getServerUrl();
			logMessage(needEcho, "checking connection with server ("+url+")");

			// The new reference replaces the cached one. If the lookup throws, the field keeps its
			// old value and the next call tries that one first again.
			this.remoteApi = lookupServer(url);
			if (this.remoteApi == null) { logMessage(needEcho, "server is not listed in the RMI registry"); return false; }
	        return (this.remoteApi.getClientProperty("calrevik.clientVisibleProperties")!=null);            

		} catch(MalformedURLException ex) {
			logMessage(needEcho, "unable to connect with server, caught:\n"+ex);
		} catch(ServerStartException ex) {
			logMessage(needEcho, "unable to connect with server, caught:\n"+ex);
		} catch(RemoteException ex) {
			logMessage(needEcho, "unable to get client property from server, caught:\n"+ex);
		} catch (URISyntaxException ex) {
			logMessage(needEcho, "unable to connect with server, caught:\n"+ex);
		}

		return false;
	}

    /**
     * Stop the server, if it is running.
     */
    @Override
    public void stop() {
        // Quiet mode suppresses console messages here; the inherited stop is used only when the
        // RMI shutdown reports failure.
        boolean stopped = shutdownServer(password, true);
        if (!stopped) super.stop();
    }

    /**
     * Stop a running server instance.
     * @param passwd must match the password for stopping the Calrevik server.
     * @return true if the server was found and successfully shut down.
     */
    public static boolean shutdownServer(String passwd) {
    	return shutdownServer(passwd, false);
    }

    /**
     * The result is false on any exception. An RmiApiException is reported as an invalid password;
     * everything else, including a failed lookup, is reported as a connection failure with the
     * URL, which is still null if building it failed.
     */
    private static boolean shutdownServer(String passwd, boolean quiet) {
        String url = null;
        boolean result = true;
		try {
			url = getServerUrl();
			RmiApi api = lookupServer(url);
            api.shutdownServer(passwd);
		}
		catch(RmiApiException ex) {
			//server response is RMI invalid password
        	Object[] params = new Object[] { ResourceBundle.getMessage("Launcher.SvrName") };
        	if (!quiet)
        		System.err.println(LOG_PREFIX + ResourceBundle.getCompoundMessage("Launcher.InvalidPassword", params));
			result = false;
		}
        catch(Exception ex) {
        	Object[] params = new Object[] { ResourceBundle.getMessage("Launcher.SvrName") + " (" + url + ")" };
        	if (!quiet)
        		System.err.println(LOG_PREFIX + ResourceBundle.getCompoundMessage("Launcher.FailConnect", params));
        	result = false;
        }
		return result;
	}

    @Override
    String getCommand() {
        return "calrevik";
    }

    /** Return the log PREFIX for the messages */
    @Override
    String getLogPrefix() { return LOG_PREFIX; }

    /** Common log prefix */
    private static final String LOG_PREFIX = "<svr> ";



	static String getServerUrl() throws ServerStartException, URISyntaxException {
		String host;
		String port;
		String bindingName;
		int portNumber;
		host = RmiServerControl.getRegistryHost();
		port = System.getProperty("calrevik.server.rmi.registryPort", Integer.toString(1099)).trim();
		bindingName = System.getProperty("calrevik.server.rmi.bindingName", "calrevik.RmiApi").trim();
		portNumber = Integer.parseInt(port);
		// the URI constructor quotes characters that are illegal in the path
		return (new URI("rmi", null, host, portNumber, '/'+bindingName, null, null)).toString();
	}

	/**
	 * An explicit calrevik.server.rmi.registryHost is trimmed and used. Otherwise the local host
	 * name is used, and failing to resolve it becomes a ServerStartException.
	 */
	static String getRegistryHost() throws ServerStartException {
		String host = System.getProperty("calrevik.server.rmi.registryHost");
		if (host==null) {
			try { host = InetAddress.getLocalHost().getHostName(); } 
			catch(UnknownHostException ex) { throw new ServerStartException("Cannot find RMI lookup server, caught: "+ex); }
		}
		else host = host.trim();
		return host;
	}

    static RmiApi lookupServer(String url) throws ServerStartException, MalformedURLException {
    	// The current system properties are handed to ECIRmiProperties before every lookup.
    	// NotBoundException and RemoteException are both wrapped, so callers only see
    	// ServerStartException or MalformedURLException.
    	ECIRmiProperties.setProperties(System.getProperties());
		try {
	    	return (RmiApi)Naming.lookup(url);
		} catch (NotBoundException ex) {
			throw new ServerStartException("Cannot find RMI search server, caught: "+ex);
		} catch (RemoteException ex) {
			throw new ServerStartException("Cannot find RMI search server, caught: "+ex);
		}
	}

    /**
     * Prints only when asked. Callers pass true to force the connection-loss and recovery messages
     * even when calrevik.echoCmd is off.
     */
    private void logMessage(boolean needEcho, String mesg) {
    	if (!needEcho) return;
    	System.err.println(getLogPrefix()+mesg);
	}
}

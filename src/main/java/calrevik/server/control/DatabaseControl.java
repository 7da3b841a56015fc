package calrevik.server.control;

import com.mckoi.JDBCDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import calrevik.server.user.AccountException;
import calrevik.server.user.JdbcConnector;
import calrevik.util.ResourceBundle;

/**
 * Provide methods and dependencies to check and stop the Mckoi database.
 *
 */
class DatabaseControl extends ProcessLauncher { //NO_UCD

    /**
     *  Host name (or ip address) to connect the database
     */
    private String host;

    /**
     * Port to connect the host database
     */
    private String port;

    /**
     * User logged to the database
     */
    private String user;

    /**
     * Password to the user to connect the database
     */
    private String password;


    private static boolean connected = true;


    protected DatabaseControl(String host, String port, String user, String passwd) {
    	this.host = host;
    	this.port = port;
    	this.user = user;
    	this.password = passwd;
    }

    /**
     * Tests if the database is reachable.
     */
    @Override
    public boolean isRunning() {
        return isDatabaseReachable();
    }

    /**
     * Stop the database, if it is running.
     */
    @Override
    public void stop() {
        int nbrAttempts = 0;
        // The shutdown runs quietly, so a failed SHUTDOWN prints nothing and the polling below
        // decides what happens next.
        shutdownDatabase(host, port, user, password, true); //quiet = true;

        nbrAttempts = 10;
        // wait a few seconds before forcing the process kill
    	while (isRunning() && nbrAttempts > 0) {
            nbrAttempts--;
            sleepSeconds(1);
        }
        if (this.isRunning())
            super.stop();
    }

    //utility methods

    public static boolean isDatabaseReachable() {
    	return probeConnection(LOG_PREFIX);
    }

    /**
     *  Connects to the Mckoi database through JDBC and shuts it down.
     *  If the shutdown succeeds the result is true. Otherwise it will be false
     *
     *  If quiet is true it is not printed anything on the screen
     */
    public static boolean shutdownDatabase(String host, String port, String user,
    		String passwd, boolean quiet) {
        //check if the connection is Ok with Mckoi database.
        boolean result = isDatabaseReachable();

        // If the database is not reachable, no connection is attempted and the result is false.
        if (result == false) {
        	Object[] params = new Object[] { ResourceBundle.getMessage("Launcher.DbName") };
        	if (!quiet)
        		System.err.println(LOG_PREFIX + ResourceBundle.getCompoundMessage("Launcher.NotAlive", params));
            return result;
        }

        String connection = null;
        Connection dbconnection;

        //create the connection using JDBC
        try {
            // The instance is created so the Mckoi driver class is loaded before DriverManager
            // resolves the URL.
            new JDBCDriver();
            connection = "jdbc:mckoi://" + host + ":" + port + "/";

            dbconnection = DriverManager.getConnection(connection, user, passwd);

            result = true;
        } catch (SQLException ex) {
        	Object[] params = new Object[] { ResourceBundle.getMessage("Launcher.DbName") + " (" + connection + ")" };
        	if (!quiet)
        		System.err.println(LOG_PREFIX + ResourceBundle.getCompoundMessage("Launcher.InvalidPassword", params));
            return false;
        }

        //shutdown the database
        try {
        	Statement stmt = dbconnection.createStatement();
            stmt.executeQuery("SHUTDOWN");
            stmt.close();
        } catch (SQLException ex) {
	        // The connection is still closed below even when SHUTDOWN fails.
	        result = false;
        	Object[] params = new Object[] { ResourceBundle.getMessage("Launcher.DbName") };
        	if (!quiet)
        		System.err.println(LOG_PREFIX + ResourceBundle.getCompoundMessage("Launcher.FailStop", params));
        }

        //close the database connection with Mckoi
        //this code is called after the database Shutdown
        try {
            dbconnection.close();
        } catch (SQLException ex) {
        	// A close failure never changes the result. It is echoed only when calrevik.echoCmd is
        	// set and quiet is false.
        	if (Boolean.getBoolean("calrevik.echoCmd") && !quiet)
        		System.err.println(LOG_PREFIX + "unable to close database connection: "+ex.getMessage());
        }

        return result;
    }

    public static boolean shutdownDatabase(String host, String port, String user,
    		String passwd) {
        return shutdownDatabase(host, port, user, passwd, false);
    }

    @Override
    String getCommand() {
        return "db";
    }

    /** Return the log PREFIX for the messages */
    @Override
    String getLogPrefix() {
        return LOG_PREFIX;
    }

    /** Common log prefix */
    private static final String LOG_PREFIX = "<db>  ";

    private static boolean probeConnection(String prefix) {
    	boolean needEcho = Boolean.getBoolean("calrevik.echoCmd");
    	if (needEcho)
            System.err.println(prefix+"checking connection with database");
    	try {
			// The probe builds its connection from the system properties, not from the host and
			// port held by this instance.
			new JdbcConnector(System.getProperties()).closeConnection();
			// This static flag is shared by every instance and only chooses which loss or recovery
			// message is echoed. A probe failing with "No route to host" sets it false but still
			// reports the database as reachable.
			if (!connected && needEcho) System.err.println(prefix+"retrieved connection with database");
			connected = true; //there is connection
    		return true;

		} catch (AccountException ex) {
			if (ex.getMessage().indexOf("No route to host")>-1) {
				if (connected && needEcho)
					System.err.println(prefix+"temporary lost connection with database");
				connected = false;
			}
			else {
				if (needEcho)
					System.err.println(prefix+"unable to connect with database, caught:\n"+ex);
				return false;
			}
		}
    	// This is reached only after a "No route to host" failure, which counts as a temporary
    	// loss rather than a stopped database.
    	return true;
    }

	/** Sleep on the thread */
	private synchronized void sleepSeconds(int nbrSec) {
    	// wait needs this object's monitor, hence the synchronized method. An interrupt ends the
    	// sleep early and silently.
    	try { super.wait(1000*nbrSec); } catch (InterruptedException ex) {}
    }
}

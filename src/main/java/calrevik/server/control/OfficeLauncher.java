/*
 * Starts or stops a database, an RMI server and a web server from the command line, then watches
 * them until one stops answering. main parses the flags and loads the resource bundles twice:
 * first from the default location, so usage and error messages exist during parsing, then from the
 * chosen path. It also loads the server and launch configuration and hands everything to the
 * constructor. The constructor either sends stop requests, or starts the services in the order
 * database, RMI, web through launchService and waitForConnection, polls them, and finally calls
 * shutdown. pause waits on this object's monitor, and shutdown is synchronized on the same
 * monitor.
 */
package calrevik.server.control;

import java.util.Properties;

import calrevik.server.TrimmerLog;
import calrevik.server.security.PermissionException;
import calrevik.util.BinaryPrintStream;
import calrevik.util.ConfigException;
import calrevik.util.GlobalConfig;
import calrevik.util.PropsUtil;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;
import calrevik.util.ServerResourceManagerImpl;

/**
 * Starts or stops the database, the RMI server and the web server from the command line.
 */
public class OfficeLauncher {

	private Properties properties = null;
	private ControlCommand databaseLauncher = null;
	private ControlCommand rmiLauncher = null;
	private ControlCommand webLauncher = null;
	/**
	 * Number of 3-second polls waitForConnection makes before giving up on a service. It is static
	 * so main can set it from -retry before the launcher is built; with the default of 20 a
	 * service gets about 60 seconds.
	 */
	private static int connectRetries = 20;

	/**
	 * Starts or stops the server.
	 * 
	 * @param properties the launch configuration
	 * @param databaseEnabled start the database
	 * @param withSearchEngine start the search engine
	 * @param webEnabled start the web server
	 * @param stopDatabase Stop the database
	 * @param stopRMI Stop the RMI server
	 * @param stopWeb Stop the web server
	 * @param nodeUrls passed to the RMI server control
	 * @param mode run mode passed to the RMI server control
	 */
	OfficeLauncher(
			Properties properties,
			boolean databaseEnabled,
			boolean withSearchEngine,
			boolean webEnabled,
			boolean stopDatabase,
			boolean stopRMI,
			boolean stopWeb,
			String nodeUrls,
			int mode) {
		// Boolean.getBoolean is true only when the system property is set to "true"; in that mode
		// the services are started without waiting for them to connect.
		boolean checkDeps = Boolean.getBoolean("calrevik.checkDeps");

		this.properties = properties;

		// Any stop flag selects stop mode and nothing is started; the database stop is attempted
		// only when the database was not disabled with -noDatabase or -nodb.
		if (stopDatabase || stopRMI || stopWeb) {
			if (stopDatabase && databaseEnabled) {
				stopDatabase();
			}

			// stopRmi exits the JVM with status 1 when the shutdown request fails, so the web stop
			// and the quit message are then skipped.
			if (stopRMI) {
				stopRmi();
			}

			if (stopWeb) {
				stopWeb();
			}

			System.out.println("<ao> " + ResourceBundle.getMessage("Launcher.Quit"));
		}
		else {
			// startDatabase and startRmi build their launchers even when the service is disabled,
			// so the loop below always has both to poll. A disabled service must still answer, or
			// waitForConnection ends the program.
			startDatabase(databaseEnabled, checkDeps);
			startRmi(withSearchEngine, checkDeps, nodeUrls, mode);
			startWeb(webEnabled, checkDeps);

			System.out.println("<ao> " + ResourceBundle.getMessage("Launcher.Ready"));

			// In check mode the services were not waited for, so the launcher sleeps 60 seconds
			// before polling; an interrupt just ends the sleep early.
			if (checkDeps) {
				try {
					System.out.println("CheckDeps: waiting 60s to have all subprocesses finished checking their classes");
					Thread.sleep(60*1000);
				}
				catch (InterruptedException e) {}
			}

			boolean rmiRunning = true;
			boolean databaseRunning = true;
			// Each round sleeps (10 seconds by default), checks the RMI server and, only if it is
			// up, the database; the loop ends as soon as either check fails, and the flag left
			// false decides the message below.
			while (rmiRunning && databaseRunning) {
				sleepBeforeShutdown();
				// With one retry, a service counts as down only after two checks in a row fail.
				rmiRunning = waitUntilReady(1, rmiLauncher);
				if (rmiRunning) {
					databaseRunning = waitUntilReady(1, databaseLauncher);
				}
			}

			if (!databaseRunning) {
				System.out.println("<ao> " + ResourceBundle.getMessage("Launcher.DatabaseUnavailable"));
			}

			System.out.println("<ao> " + ResourceBundle.getMessage("Launcher.Shutdown"));

			// Gives a 5-second pause before stopping; with the database, shutdown adds another 5
			// seconds between the RMI server and the database.
			pause(5);

			// databaseEnabled doubles as the shutdown flag, so a database started here is stopped
			// while one not started here (-nodb) is left alone.
			shutdown(databaseEnabled);

			System.out.println("<ao> " + ResourceBundle.getMessage("Launcher.Quit"));
		}
	}

	/**
	 * Returns true as soon as isRunning reports the service up, checking once and then up to
	 * retries more times with no delay in between; retries of 0 means a single check.
	 */
	private boolean waitUntilReady(int retries, ControlCommand launcher) {
		boolean result = launcher.isRunning();
		if (!result) {
			for (int currentRetry = 0; currentRetry < retries; currentRetry++) {
				if (launcher.isRunning()) {
					return true;
				}
			}
		}
		return result;
	}

	public static void main(String[] args) {
		// Configuration directory used for the resource bundles and ServerConfig; -d or -path
		// overrides it.
		String path = "../www/docs/";

		// Run mode passed to RmiServerControl: 0 by default, 1 for -nogui, 2 for -service; if both
		// flags appear the later one wins.
		int mode = 0;

		boolean databaseEnabled = true;
		boolean withSearchEngine = true;
		boolean webEnabled = true;
		boolean stopDatabase = false;
		boolean stopRMI = false;
		boolean stopWeb = false;

		if (GlobalConfig.isRunningOnNT()) {
			BinaryPrintStream.patchConsole("Cp850");
		}

		// This first load only makes usage and missing-argument messages available while parsing;
		// the bundles are reloaded from the chosen path afterwards.
		try {
			ResourceBundle.init(new ServerResourceManagerImpl());
			ResourceBundle.loadBundle("en");
		}
		catch (ConfigException e) {
			exitWithMessage("<ao> unable to load the English properties, caught:" + e);
		}

		// Flags are matched case-insensitively; an unknown flag or -help prints the usage and
		// exits with status 1.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-noDatabase") || args[i].equalsIgnoreCase("-nodb")) {
				databaseEnabled = false;
			}

			else if (args[i].equalsIgnoreCase("-noSearch")) {
				withSearchEngine = false;
			}

			else if (args[i].equalsIgnoreCase("-noWeb")) {
				webEnabled = false;
			}

			else if (args[i].equalsIgnoreCase("-stop")) {
				// -stop requests all three stops, while -stopDB requests only the database, which
				// still needs the database to be enabled.
				stopDatabase = true;
				stopRMI = true;
				stopWeb = true;
			}

			else if (args[i].equalsIgnoreCase("-stopDB")) {
				stopDatabase = true;
			}

			else if (args[i].equalsIgnoreCase("-nogui")) {
				mode = 1;
			}

			else if (args[i].equalsIgnoreCase("-service")) {
				mode = 2;
			}

			else if (args[i].equalsIgnoreCase("-d") || args[i].equalsIgnoreCase("-path")) {
				// A flag taking a value consumes the next argument by advancing i; a trailing flag
				// with no value exits with status 1.
				if (i + 1 < args.length) {
					path = args[i + 1];

					i++;
				}
				else {
					exitWithMissingArgument("-d");
				}
			}

			else if (args[i].equalsIgnoreCase("-retry")) {
				if (i + 1 < args.length) {
					try {
						// A non-numeric value is ignored and the earlier count stays, but the
						// value is still skipped.
						connectRetries = Integer.parseInt(args[i + 1]);
					}
					catch (NumberFormatException exception) {

						// ignore it
					}

					i++;
				}
				else {
					exitWithMissingArgument("-retry");
				}
			}

			else if (args[i].equalsIgnoreCase("-help")) {
				exitWithMessage(ResourceBundle.getMessage("Launcher.Usage"));
			}

			else {
				System.out.println("\tUnknown arg[" + i + "]: [" + args[i] + "]");
				exitWithMessage(ResourceBundle.getMessage("Launcher.Usage"));
			}
		}

		try {
			ResourceBundle.init(new ServerResourceManagerImpl(path));
			ResourceBundle.loadBundle("en");
		}
		catch (ConfigException e) {
			exitWithMessage("<ao> unable to load the English properties, caught:" + e);
		}

		try {

			// Load the server configuration
			new ServerConfig(path, false, true);

			TrimmerLog.forceLoggingToScreen();

			new TrimmerLog();
		}
		catch (ConfigException e) {
			exitWithMessage("cannot load system configuration file, caught " + e);
		}
		catch (PermissionException e) {
			exitWithMessage("unable to launch server, caught " + e);
		}
		catch (Exception e) {
			e.printStackTrace();
			exitWithMessage("fatal error, caught " + e);
		}

		Properties properties = null;

		try {
			// The launch file is chosen per platform: conf/launch-windows.conf on NT,
			// conf/launch-unix.conf otherwise, under the server root.
			properties =
				PropsUtil.loadProperties(
					null,
					ServerConfig.getRoot()
						+ "/conf/"
						+ (GlobalConfig.isRunningOnNT() ? "launch-windows" : "launch-unix")
						+ ".conf");
		}
		catch (ConfigException e) {
			exitWithMessage("cannot load its configuration file, caught " + e);
		}

		if (databaseEnabled) {
			try {
				// Copies the JDBC port from the embedded database's db.conf into the launch
				// properties, defaulting to 9157 when the key is absent; startDatabase and
				// stopDatabase read it from there.
				properties.setProperty(
					"jdbc_server_port",
					PropsUtil.loadProperties(null,
						ServerConfig.getRoot() + "/../mckoi/db.conf").getProperty("jdbc_server_port", "9157"));
			}
			catch (ConfigException e) {
				exitWithMessage("Default database probably not installed.\nUse aOStart -nodb when using an external database\nInternal error: " + e);
			}
		}
		// nodeUrls is always empty here and is passed unchanged to RmiServerControl.
		String nodeUrls="";

		// ok. Time to run the launcher
		new OfficeLauncher(properties, databaseEnabled, withSearchEngine, webEnabled, stopDatabase, stopRMI, stopWeb, nodeUrls, mode);

		// Returning from the constructor means the whole start or stop sequence has finished;
		// System.exit also runs the shutdown hooks registered by launchService.
		System.exit(0);
	}

	private void startDatabase(boolean databaseEnabled, boolean checkDeps) {
		String name = ResourceBundle.getMessage("Launcher.DbName");

		// The admin credentials come from the calrevik.user.admin and calrevik.user.password
		// system properties; the port comes from the launch properties filled in by main.
		databaseLauncher =
			new DatabaseControl(
				"localhost",
				properties.getProperty("jdbc_server_port"),
				System.getProperty("calrevik.user.admin"),
				System.getProperty("calrevik.user.password"));

		if (databaseEnabled) {
			launchService(databaseLauncher, name);
		}

		// Outside check mode this blocks until the database answers, so the RMI server is started
		// only after its database is reachable.
		if (!checkDeps) {
			waitForConnection(databaseLauncher, name);

			System.out.println("<ao> " + name + ' ' + ResourceBundle.getMessage("Launcher.Ready"));
		}
	}

	private void startRmi(
			boolean withSearchEngine,
			boolean checkDeps,
			String nodeUrls,
			int mode) {
		// The displayed name includes the RMI binding name, taken from
		// calrevik.server.rmi.bindingName or defaulting to calrevik.RmiApi.
		String name =
			ResourceBundle.getMessage("Launcher.SvrName")
				+ " ("
				+ System.getProperty("calrevik.server.rmi.bindingName", "calrevik.RmiApi")
				+ ')';

		rmiLauncher =
			new RmiServerControl(nodeUrls, mode, System.getProperty("calrevik.server.remoteShutdownPassword"));

		// withSearchEngine alone decides whether the RMI server is started here; when false, the
		// launcher still waits for an RMI server to answer.
		if (withSearchEngine) {
			launchService(rmiLauncher, name);
		}

		if (!checkDeps) {
			waitForConnection(rmiLauncher, name);

			System.out.println("<ao> " + name + ' ' + ResourceBundle.getMessage("Launcher.Ready"));
		}
	}

	private void startWeb(boolean webEnabled, boolean checkDeps) {
		String name = ResourceBundle.getMessage("Launcher.WebName") + " (" + ServerConfig.getJspPort() + ')';

		if (webEnabled) {
			// Unlike the other two services, the web control is created only when enabled, so
			// webLauncher otherwise stays null and shutdown skips it.
			webLauncher = new JspControl();

			launchService(webLauncher, name);

			if (!checkDeps) {
				waitForConnection(webLauncher, name);

				System.out.println("<ao> " + name + ' ' + ResourceBundle.getMessage("Launcher.Ready"));
			}
		}
	}

	private void launchService(ControlCommand service, String name) {
		Object[] params = new Object[] { name };

		System.out.println("<ao> " + ResourceBundle.getCompoundMessage("Launcher.Start", params));

		// A failed start stops whatever was already started and exits with status 1; a successful
		// one registers a ShutdownThread hook for this service and launcher.
		if (!service.start(properties)) {
			exitWithError(ResourceBundle.getCompoundMessage("Launcher.FailStart", params), true);
		}
		else {
			Runtime.getRuntime().addShutdownHook(new ShutdownThread(this, service));
		}
	}

	private void waitForConnection(ControlCommand service, String name) {
		int i = 0;

		// Always pauses at least once, even if the service is already up, then polls every 3
		// seconds until it answers or connectRetries pauses have passed.
		do {
			pause(3);

			i++;
		} while (i < connectRetries && !service.isRunning());

		// Reaching the retry count counts as a failure to connect, which stops all started
		// services and exits with status 1.
		if (i == connectRetries) {
			exitWithError(ResourceBundle.getCompoundMessage("Launcher.FailConnect", new Object[] { name }), true);
		}
	}

	/**
	 * Stops the services in reverse start order: web, then RMI, then, when requested, the database
	 * after a further 5-second pause; synchronized, so concurrent callers run it one at a time.
	 */
	private synchronized void shutdown(boolean shutdownDatabase) {
		if (webLauncher != null) {
			webLauncher.stop();
		}

		if (rmiLauncher != null) {
			rmiLauncher.stop();
		}

		if (shutdownDatabase && databaseLauncher != null) {
			pause(5);

			databaseLauncher.stop();
		}
	}

	/**
	 * The poll interval in seconds comes from calrevik.serverGUI.shutDownWait; when that property
	 * is missing or not a number, the default of 10 stays.
	 */
	private void sleepBeforeShutdown() {
		int time = 10;

		try {
			time = Integer.parseInt(System.getProperty("calrevik.serverGUI.shutDownWait"));
		}
		catch (Exception exception) {}

		pause(time);
	}

	private synchronized void pause(int seconds) {
		try {
			// wait needs this object's monitor, hence the synchronized method; an interrupt only
			// ends the wait early, and 0 seconds waits until notified because wait(0) has no
			// timeout.
			wait(seconds * 1000);
		}
		catch (InterruptedException exception) {}
	}

	private void stopDatabase() {
		// connect to the database on the local host
		if (!DatabaseControl.shutdownDatabase(
			"localhost",
			properties.getProperty("jdbc_server_port"),
			System.getProperty("calrevik.user.admin"),
			System.getProperty("calrevik.user.password"))) {
			// A refused or failed shutdown request returns without any message.
			return;
		}

		String name = ResourceBundle.getMessage("Launcher.DbName");

		System.out.println("<ao> " + ResourceBundle.getCompoundMessage("Launcher.StopCommand", new Object[] { name }));

		// After the request, waits up to 10 one-second pauses for the database to stop being
		// reachable.
		int timeout = 10;

		while (DatabaseControl.isDatabaseReachable() && timeout > 0) {
			timeout--;

			pause(1);
		}
	}

	private void stopRmi() {
		if (RmiServerControl.shutdownServer(System.getProperty("calrevik.server.remoteShutdownPassword"))) {
			String name = ResourceBundle.getMessage("Launcher.SvrName");

			System.out.println("<ao> " + ResourceBundle.getCompoundMessage("Launcher.StopCommand", new Object[] { name }));
		}
		else {
			// A failed RMI shutdown ends the program with status 1.
			exit();
		}
	}

	private void stopWeb() {}

	private static void exitWithMissingArgument(String argName) {
		Object[] params = new Object[] { argName };

		System.err.println(ResourceBundle.getCompoundMessage("MissingArgument", params));

		exit();
	}

	private void exitWithError(String message, boolean all) {

		System.err.println("<ao> " + message);

		try {
			// Stops every service, including a database that was not started by this launcher, and
			// only prints any error so that the exit below still happens.
			shutdown(true); // We always destroy the database
		}
		catch (Throwable exception) {
			System.err.println("Error: " + exception);

			exception.printStackTrace();
		}

		// Every caller here passes true, so an error always ends the program.
		if (all) {
			exit();
		}
	}

	private static void exitWithMessage(String message) {
		System.err.println("<ao> " + message);

		exit();
	}

	private static void exit() {
		// Every error path ends here with status 1; only the normal end of main uses status 0.
		System.exit(1);
	}
}

/*
 * Parses the command line for the server monitor, loads the resource bundles and then runs a
 * ServerMonitor. The bundles are first loaded from the default location so usage and
 * missing-argument messages exist during parsing, then again from the path given by -d. A
 * ServerStartException from the monitor ends the process with status 1; otherwise the process
 * exits with status 0 once awaitShutdown returns.
 */
package calrevik.server.control;

import calrevik.util.BinaryPrintStream;
import calrevik.util.ConfigException;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;

/**
 * Command line entry point that starts the server monitor.
 */
public class ServerStartUp extends Exception {

	public static void main(String[] args) {
		String path = "../www/docs/";
		// Mode passed to ServerMonitor: 0 by default, 1 for -nogui, 2 for -recordPerf, 3 for
		// -service; the last of these flags wins.
		int mode = 0;
		int localPriority = 1;
		boolean gatheringCacheInformation = false;
		int heapToDumpMaxMemoryRatio = 512;
		GlobalConfig.setRunningOnServerSide();

		if (GlobalConfig.isRunningOnNT()) {
			BinaryPrintStream.patchConsole("Cp850");
		}

		try {
			ResourceBundle.init(new ServerResourceManagerImpl());
			ResourceBundle.loadBundle("en");
		}
		catch (ConfigException ex) {
			System.out.println(
				"ServerStartUp has FAILED to init and load " + "Server Bundles (Properties files). " + "Maybe some English properties files " + "do not exist. " + "Please contact your Administrator.\nCaught:" + ex);

			ex.printStackTrace();

			System.exit(1);

		}

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-nogui")) {
				mode = 1;
			}

			else if (args[i].equalsIgnoreCase("-recordPerf")) {
				mode = 2;
			}

			else if (args[i].equalsIgnoreCase("-withCache")) {
				gatheringCacheInformation = true;

			}

			else if (args[i].equalsIgnoreCase("-service")) {
				mode = 3;

			}

			else if (args[i].equalsIgnoreCase("-d")) {
				// A value flag consumes the next argument by advancing i; if no value follows, the
				// program exits with status 1.
				if (i + 1 < args.length) {
					path = args[i + 1];

					i++;

				}
				else {
					Object[] params = new Object[] { "-d" };

					System.err.println(ResourceBundle.getCompoundMessage("MissingArgument", params));

					System.exit(1);
				}

			}
			else if (args[i].equalsIgnoreCase("-cacheSize")) {
				if (i + 1 < args.length) {
					// The value must be an integer; a non-numeric one throws NumberFormatException
					// out of main.
					heapToDumpMaxMemoryRatio = new Integer(args[i + 1]).intValue();

					i++;

				}
				else {
					Object[] params = new Object[] { "-cacheSize" };

					System.err.println(ResourceBundle.getCompoundMessage("MissingArgument", params));

					System.exit(1);
				}

			}
			else {
				// Any unrecognized argument prints the usage and exits with status 1.
				System.err.println(ResourceBundle.getMessage("Usage"));

				System.exit(1);
			}
		}

		try {
			ResourceBundle.init(new ServerResourceManagerImpl(path));
			ResourceBundle.loadBundle("en");
		}
		catch (ConfigException ex) {
			System.out.println(
				"ServerStartUp has FAILED to init and load " + "Server Bundles (Properties files). " + "Maybe some English properties files " + "do not exist. " + "Please contact your Administrator.\nCaught:" + ex);

			ex.printStackTrace();

			System.exit(1);

		}

		// Service mode only adds a notice before the monitor starts.
		if (mode == 3) {
			System.out.println(ResourceBundle.getMessage("ServiceMode"));

		}

		try {

			ServerMonitor monitor = new ServerMonitor(mode, path);

			monitor.awaitShutdown();
		}
		catch (ServerStartException ex) {
			System.exit(1);

		}

		System.exit(0);
	}
}

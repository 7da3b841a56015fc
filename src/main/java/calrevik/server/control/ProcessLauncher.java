/*
 * Runs a service as a separate java process whose command line is built from launch properties
 * keyed by the subclass's command name. start builds the line with buildCommand, launches it with
 * Runtime.exec and drains the process's error and output streams on two StreamGobbler threads
 * tagged with getLogPrefix. stop destroys the process from the last start. In check mode the
 * command is rewritten to run CheckDeps with an extra jar on the class path.
 */
package calrevik.server.control;

import java.io.File;
import java.util.Properties;

import calrevik.util.GlobalConfig;
import calrevik.util.StreamGobbler;
import calrevik.util.StringUtil;

/**
 * Base class for controls that run a service as a separate Java process.
 */
abstract class ProcessLauncher implements ControlCommand {

	/**
	 * Process from the most recent start; it stays null until an exec succeeds, so stop does
	 * nothing before that.
	 */
	private Process process;

	abstract String getCommand();

	abstract String getLogPrefix();

	String getExtraArgs() {
		return "";
	}

	public boolean start(Properties properties) {
		try {
			// With calrevik.echoCmd set to true, the full command line is printed before it runs.
			boolean debug = Boolean.getBoolean("calrevik.echoCmd");

			Runtime runtime = Runtime.getRuntime();

			String cmdLine = buildCommand(this.getCommand(), properties);

			if (debug) {
				System.out.println(cmdLine);
			}

			process = runtime.exec(cmdLine);

			// Both streams are read on their own threads, since a child whose output is not read
			// can block once its pipe buffer fills.
			StreamGobbler err = new StreamGobbler(process.getErrorStream(), this.getLogPrefix());
			StreamGobbler in = new StreamGobbler(process.getInputStream(), this.getLogPrefix());

			err.start();
			in.start();
		}
		catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean isRunning() {
		return false;
	}

	public void stop() {
		if (process != null) {
			process.destroy();
		}
	}

	/**
	 * For command key k, reads k.options, k.args and k.cpath, replaces placeholders using
	 * calrevik.home, and returns: java-home/bin/java options -cp cpath args plus getExtraArgs.
	 */
	private String buildCommand(String key, Properties properties) {
		boolean onlyCheckDeps = Boolean.getBoolean("calrevik.checkDeps");
		String basePath = System.getProperty("calrevik.home");
		String options = properties.getProperty(key + ".options");
		String args = properties.getProperty(key + ".args");
		String cpath = properties.getProperty(key + ".cpath");
		String javaHome = System.getProperty("java.home");

		if (onlyCheckDeps) {
			System.out.println(" ------------------------------------------------------------------------------------------------------");
			System.out.println(" " + key + ": checking that all dependent classes can be found from the current classpath. Please wait a few minutes");
			System.out.println(" ------------------------------------------------------------------------------------------------------");
			args = "CheckDeps " + properties.getProperty(key + ".check", "") + " " + args;
			// The {0} in the added entry is expanded below, so the checkDeps jar is looked up
			// under calrevik.home/lib/checkDeps.
			cpath = cpath + File.pathSeparator + "{0}" + File.separator + "lib" + File.separator + "checkDeps" + File.separator + "checkDeps.jar";
		}

		try {
			options = substitutePlaceholders(options, basePath);
			args = substitutePlaceholders(args, basePath) + this.getExtraArgs();
			cpath = substitutePlaceholders(cpath, basePath);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// On NT the java executable and the class path are quoted
		String quote = GlobalConfig.isRunningOnNT() ? "\"" : "";

		return quote + javaHome + "/bin/java" + quote + ' ' + options + " -cp " + quote + cpath + quote + ' ' + args;
	}

	/**
	 * {0} becomes basePath as it is and {%0} becomes basePath with spaces turned into %20, so
	 * C:/My App gives C:/My%20App; the URL form is computed only when {%0} occurs.
	 */
	private String substitutePlaceholders(String unparsed, String basePath) {
		String pathPlaceHolder = "{0}";
		String urlPathPlaceHolder = "{%0}";
		String urlPath = null;

		if (unparsed.indexOf(urlPathPlaceHolder) != -1) {
			urlPath = StringUtil.replace(basePath, new String[] { " " }, new String[] { "%20" }, false);
		}

		return StringUtil.replace(
			unparsed,
			new String[] { pathPlaceHolder, urlPathPlaceHolder },
			new String[] { basePath, urlPath },
			false);
	}
}

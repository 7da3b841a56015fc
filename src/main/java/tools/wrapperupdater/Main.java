/*
 * Starts the wrapper updater from the command line. It reads the -d (base directory) and -l
 * (language) options first, because resource loading needs both, then loads the message bundle,
 * then opens the wrapper list window. Resource loading falls back to the default language if the
 * chosen one fails, and the program exits with status 1 if the fallback fails too or the window
 * cannot be created.
 */
package tools.wrapperupdater;

import calrevik.util.BinaryPrintStream;
import calrevik.util.ConfigException;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;

/**
 * The main program for the WrapperUpdater.  Parses command line options,
 * loads resources, then launches the window.
 */
public class Main {

	/**
	 * Overridden by -d; both the resource manager and the window use it.
	 */
	private static String baseDirectory = ".";
	/**
	 * Null means the JVM default locale is used.
	 */
	private static String localeOverride = null;
	
	public static void main(String[] args) {		
		// patch console for good display of messages when ran under Windows
		if ( GlobalConfig.isRunningOnNT() ) {
			// Switches console output to the Cp850 code page when running on Windows NT.
			BinaryPrintStream.patchConsole("Cp850");
		}

		parseOptions(args);
		initResourceBundle();		

		try {			
			// Any exception while creating or showing the window is printed, and the program exits
			// with status 1.
			new WrapperListDialog(baseDirectory).show();
		}
		catch (Exception e) {
			System.out.println("\nException message : "+e.getMessage()+'\n');
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	
	private static void parseOptions(String[] args) {
		// Unrecognized arguments are ignored. The i++ steps past an option's value so the value is
		// not read as an option. An option given with no value prints an error and keeps the
		// default.
		for (int i = 0; i<args.length; i++) {
			if (args[i].equals("-d")) {
				if (i+1 < args.length) {
					baseDirectory = args[i+1];
					i++;
				}
				else {
					System.err.println("Error, the option -d requires an argument: the path");
				}
			}			
			else if (args[i].equals("-l")) {
				if (i+1 < args.length ) {
					localeOverride = args[i+1];
					i++;
				}
				else {
            		System.err.println("Error, the option -l requires an argument: the locale (language with 2 letters)");
				}
			}
		}
	}
	
	private static void initResourceBundle() {
		java.util.Locale locale;
		// Only the language is used; the country is left empty, so -l fr becomes the plain
		// language locale.
		if(localeOverride == null) locale = java.util.Locale.getDefault();
		else locale = new java.util.Locale(localeOverride, "");		
		try {
			ResourceBundle.init(new ServerResourceManagerImpl(baseDirectory));
			ResourceBundle.loadBundle(locale.getLanguage());
		} catch(ConfigException e) {
			// On failure the default bundle's language is tried next. If that also fails, the
			// first error's stack trace and the second error are printed and the program exits
			// with status 1.
			System.out.println("Warning: could not load message file in default language:" + locale.getDisplayName() +
							   " Using US english instead.\n");
			try {
				ResourceBundle.loadBundle(ResourceBundle.DEFAULT_LOCALE_OBJ.getLanguage());
			}
			catch (ConfigException e1) {
				// Print the error stack before.
				e.printStackTrace();
				System.out.println("WrapperUpdater has FAILED to init and load Server Bundles (Properties files). Maybe some English properties files do not exist. Please contact your Administrator.\n"+
								   "Caught:"+e1);
				System.exit(1);
			}
		}
	}
	
}

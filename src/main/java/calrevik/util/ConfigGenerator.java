/*
 * Command-line tool that loads a Calrevik configuration from a document root and then either
 * checks it or exports client-side data from it. parseArgs sets the document root and, with
 * -generateClientProps, the static clientPropsPath and domainDumpPath. main initialises the
 * package's ResourceBundle in English, then picks its mode from clientPropsPath. Generate mode
 * stores the "en" locale properties and serializes a DomainConfig tree; check mode builds
 * ServerConfig twice and prints every locale's properties. Each failure ends the JVM with exit
 * code 1.
 */
package calrevik.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import calrevik.data.DomainConfig;

/**
 * 
 * Main purpose: Ensures proper configuration and usable array of localized
 * properties; Optionally, generates client-side localized properties; The
 * format of this output is that of java.util.Properties.
 *  
 */
public class ConfigGenerator {

    final public static String revisionId = "$Id: ConfigGenerator.java,v 1.1 2003/10/07 08:24:40 jdoe Exp $";
    /**
     * null means no client-side props, just config check.
     */
    private static String clientPropsPath = null;
    /**
     * only used when clientPropsPath != null
     */
    private static String domainDumpPath = "dumpedDomains.ser";

    /**
     * Launch the test or generates from the supplied args
     * 
     * @param args
     *            -d <documentRoot Path> [ -generateClientProps
     *            <clientPropsPath> <domainDumpPath>]
     *  
     */
    public static void main(String[] args) throws Exception {
        String confLocalizedFilename = null, basicConfigFilename = null, documentRoot = parseArgs(args), documentRoutFromDiffDir = null;
        File docPath = new File(new File(documentRoot).getCanonicalPath());
        String loaded; // base directory of the document root

        // A file path is cut just before its name in the string as given, so "web/Client.class"
        // gives "web/"; a directory is used unchanged.
        if (docPath.isFile() == true) {
            /**
             * No documentRoot for applet, only base directory where is
             * stored applet class file.
             */
            loaded = documentRoot.substring(0, documentRoot
                    .lastIndexOf(docPath.getName()));
        }
        else {
            loaded = documentRoot;
        }

        try {

            // For "/srv/doc" this gives "file:/srv/doc/"; the trailing slash makes the URL name a
            // directory.
            URL url = new URL("file:" + loaded + "/");

            // The bundle is set up before any ServerConfig is built, so ConfigException and other
            // message lookups can use localized text; any failure here exits with 1.
            ResourceBundle.init(new HttpClientResourceManagerImpl(url));

            ResourceBundle.loadBundle("en");
        }
        catch (Exception exc) {
            exc.printStackTrace();
            System.out
                    .println("ConfigGenerator has FAILED to init and load Client Bundles (Properties files). Caught:"
                            + exc);
            System.exit(1);
        }

        if (clientPropsPath != null) {
            try {
                ServerConfig config = new ServerConfig(documentRoot, true, // isLocalized, generates client-side props
                        true); // use system props
                // The "en" entry of the static localeProperties table is cast to Properties; if it
                // is absent, clientProps is null, the store call throws, and the catch below exits
                // with 1.
                Properties clientProps = (Properties) ServerConfig.localeProperties
                        .get("en");
                System.out.println("\n\nGenerating client-side props in:"
                        + clientPropsPath);
                clientProps
                        .store(
                                new FileOutputStream(clientPropsPath),
                                "#This is generated automatically by calrevik/util/ConfigGenerator");

                System.out.println("Dumping serialized domain hierarchy into:"
                        + domainDumpPath);
                // The DomainConfig returned for 0L is written as one serialized object graph to
                // domainDumpPath.
                DomainConfig root = DomainConfig.getConfig(0L);
                ObjectOutputStream oos = new ObjectOutputStream(
                        new FileOutputStream(domainDumpPath));
                oos.writeObject(root);
                oos.close();

                // Checked only after both files are written, so a failure here leaves them on disk
                // but still exits with 1.
                if (ServerConfig.getBaseProperties() == null) {
                    System.out
                            .println("ConfigGenerator has FAILED to retreive client properties");
                    System.exit(1);
                }

            }
            catch (Exception exc) {

                System.out
                        .println("Impossible to generate client-side props. Caught"
                                + exc);
                exc.printStackTrace();
                System.exit(1);
            }
        }
        else {
            System.out.println("----------------------------------------------------");
            System.out.println("Beginning of the Config test, please wait.");

            // checkProperties exits by itself on any exception, so reaching the next line means
            // both ServerConfig builds succeeded.
            ServerConfig config = checkProperties(documentRoot);

            System.out.println("\n\n\nLocalized client properties for the config initialized in /calrevik/util/conf. Check that domain and attribute description are translated\n");
            dumpPreparedClientProps();

            System.out.println("End of the Config test, Ok.");
            System.out.println("----------------------------------------------------");
        }
        System.exit(0);
    }

    /**
     * Requires that no ServerConfig is initialised yet and that click mode is off, exiting with 1
     * otherwise; it then builds the configuration twice, first unlocalized and then localized, and
     * returns the second.
     */
    static public ServerConfig checkProperties(String documentRoot) {
        ServerConfig config = null;
        try {
            if (ServerConfig.isInitialized() == true) {
                System.out
                        .println("ConfigGenerator FAILED: Config.isInitialized() should return false");
                System.out.flush();
                System.exit(1);
            }

            if (ServerConfig.isClickMode() == true) {
                System.out
                        .println("ConfigGenerator FAILED: Config.doClick() should return false");
                System.out.flush();
                System.exit(1);
            }

            // first without, then with localization
            config = new ServerConfig(documentRoot, false, true);
            config = new ServerConfig(documentRoot, true, true);

        }
        catch (Exception exc) {

            System.out
                    .println("ConfigGenerator FAILED: fatal error in init\n  "
                            + exc);
            exc.printStackTrace();
            System.exit(1);

        }
        return config;
    }

    public static void dumpPreparedClientProps() {

        Enumeration locales = ServerConfig.localeProperties.keys();
        String locale;
        while (locales.hasMoreElements()) {
            locale = (String) locales.nextElement();
            System.out.println("Locale: " + locale);
            System.out.println("Properties: ");
            // A clone is edited so the placeholder values below never reach the shared
            // ServerConfig table.
            Properties properties = (Properties) ((Properties) ServerConfig.localeProperties
                    .get(locale)).clone();

            if (properties.containsKey("BUILD_NB") == true) {

                properties
                        .put(
                                "BUILD_NB",
                                "dummy value assigned by ConfigGenerator to workaround false detection for properties with variable content.");
            }
            if (properties.containsKey("calrevik.server.embeddedObjectServletUrl") == true) {

                properties
                        .put(
                                "calrevik.server.embeddedObjectServletUrl",
                                "dummy value assigned by ConfigGenerator to workaround false detection for properties with variable content.");
            }

            dumpProperties(properties);
            System.out.println("\n\n");
        }
    }

    /**
     * Reads flags left to right; with no arguments the root is "." and check mode is used. For "-d
     * /srv/doc -generateClientProps out.properties domains.ser" it returns "/srv/doc" and sets
     * clientPropsPath to "out.properties" and domainDumpPath to "domains.ser". Any other token
     * prints usage and exits with 1.
     */
    private static String parseArgs(String[] args) {

        int i;
        String documentRoot = ".";

        for (i = 0; i < args.length; i++) {
            if (args[i].equals("-d")) {
                // If -d is the last argument there is no path to take, and the tool exits with 1.
                if ((i + 1) < args.length) {
                    documentRoot = args[i + 1];
                    i++;
                }
                else {
                    System.err
                            .println("ConfigGenerator FAILED, -d option requires path to be given");
                    System.out.flush();
                    System.exit(1);
                }
            }
            else if (args[i].equals("-generateClientProps")) {
                clientPropsPath = args[i + 1];
                domainDumpPath = args[i + 2];
                // Two manual increments plus the loop's own step move i past the flag and both
                // paths.
                i++;
                i++;// skip both paths
            }
            else {
                System.err
                        .println("ConfigGenerator FAILED, usage: Config [-d <document root path>] [-generateClientProps <clientPropsPath>]");
                System.out.flush();
                System.exit(1);
            }
        }
        return documentRoot;
    }

    public static void dumpProperties(Properties properties) {

        System.out.print("{");
        // propertyNames also yields keys from the defaults, and getProperty resolves them, so
        // inherited entries are printed too.
        Enumeration names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            System.out.print(key + "=" + properties.getProperty(key));
            // A newline separates entries but none follows the last, so two entries print as
            // "{a=1", a line break, then "b=2}".
            if (names.hasMoreElements() == true) {
                System.out.print("\n");
            }
        }
        System.out.print("}");
    }

}

/*
 * Resolves a document path into a root directory, layers configuration into the JVM-wide System
 * properties and checks that the wrapper directories exist, then serves settings and paths from
 * that state. Every constructor ends in initialize, which runs in a fixed order: document file,
 * server conf under the root, caller overrides, then wrapper path checks. The property getters
 * read System properties directly, so every instance and other code in the JVM share the same
 * values. The class also acts as its own log, printing to standard output only when the matching
 * trace or error flag is set.
 */
package calrevik.adapter.tool;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import calrevik.adapter.serverapi.WDKConfig;
import calrevik.adapter.serverapi.WDKLog;
import calrevik.data.Query;
import calrevik.util.PropsUtil;

/**
 * Default implementation of the WDKConfig and WDKLog interfaces.
 */
public class DefaultWDKConfig implements WDKConfig, WDKLog
{
    /**
     * root is the canonical document directory, ending in a separator when the path named a file;
     * wrappersPath is the canonical form of wrappersDir.
     */
    private String documentPath, root, wrappersPath;
    private File wrappersDir;
    private Properties overrideProperties;
    /**
     * Defaults to this instance, so constructors that take no log use the built-in printing
     * methods.
     */
    private WDKLog log = this;
    /**
     * Both flags stay false unless a flag-taking constructor sets them, which silences every print
     * method below.
     */
    private boolean traceEnabled = false;
    private boolean errorEnabled = false;

    public DefaultWDKConfig(String documentPath, WDKLog log)
        throws Exception
    {
        this(documentPath, log, null);
    }

    public DefaultWDKConfig(String documentPath,
                            boolean traceEnabled, boolean errorEnabled)
        throws Exception
    {
        this(documentPath, traceEnabled, errorEnabled, null);
    }

    /**
     * getWDKLog returns the supplied log while both flags stay false, so this object's own print
     * methods print nothing.
     */
    public DefaultWDKConfig(String documentPath, WDKLog log, Properties overriding)
        throws Exception
    {
        this.log = log;
        this.overrideProperties = overriding;
        initialize(documentPath);
    }

    public DefaultWDKConfig(String documentPath,
                            boolean traceEnabled, boolean errorEnabled,
                            Properties overriding)
        throws Exception
    {
        this.traceEnabled = traceEnabled;
        this.errorEnabled = errorEnabled;
        this.overrideProperties = overriding;
        initialize(documentPath);
    }

    public DefaultWDKConfig(String documentPath)
        throws Exception
    {
        initialize(documentPath);
    }

    private void initialize(String documentPath)
        throws Exception
    {
        String root;
        this.documentPath = documentPath;

        try {
            // The canonical form resolves relative parts, so root is absolute before any path is
            // built from it.
            root = new File(documentPath).getCanonicalPath();
        } catch (IOException e) {
            throw new Exception("Can't find specified document root path : " +
                                this.documentPath);
        }

        File rootFile = new File(root);
        // A file path names a properties file, which is loaded and whose directory becomes the
        // root; for example, /app/docs/site.conf gives /app/docs/.
        if (rootFile.isFile()) {
            PropsUtil.loadProperties(System.getProperties(), root);
            root = root.substring(0, root.lastIndexOf(rootFile.getName()));
        } else if (!rootFile.isDirectory())
            throw new Exception("Specified document path does not exist : " +
                                root);
        this.root = root;

        // This is read after the document file is loaded, so that file can choose a different
        // server conf; overrides are applied only afterwards and cannot change this path.
        String serverPath =
            System.getProperty("calrevik.serverPath",
                               "/conf/server.conf");
        PropsUtil.loadProperties(System.getProperties(), root + serverPath);

        // Overrides are applied after server.conf so caller values win over it, and before the
        // wrapper path lookup so they can redirect it.
        if (overrideProperties != null)
            System.getProperties().putAll(overrideProperties);

        String wrapperPath =
            System.getProperty("calrevik.wrapperPath", "/../wrappers");
        try {
            this.wrappersPath = new File(root, wrapperPath).getCanonicalPath();
        } catch (IOException e) {
            throw new Exception(
                "Can't find specified document root path " +
                wrapperPath);
        }

        wrappersDir = new File(root, wrapperPath);
        if (!wrappersDir.isDirectory())
            throw new Exception("Specified wrapper repository path is not " +
                                "a directory " + wrappersDir);

        // The wrapper library directory must exist
        File libDir = new File(root + "/../../lib/wrapper");
        // This is the same location getCustomLibPath reports, so a missing directory fails
        // construction instead of a later use.
        if (!libDir.isDirectory())
            throw new Exception("Specified wrapper library path is not " +
                                "a directory " + libDir);
    }

    public boolean isTrue(String value)
    {
        return calrevik.util.PropsUtil.isTrue(value);
    }

    public String getProperty(String key)
    {
        return System.getProperty(key);
    }

    public String getProperty(String key,String defaultValue)
    {
        return System.getProperty(key,defaultValue);
    }

    public Properties getProperties()
    {
        return System.getProperties();
    }

    public String getRoot()
    {
        return root;
    }

    public String getWrappersPath()
    {
        return wrappersPath;
    }

    public String getCustomLibPath()
    {
        // The path is resolved relative to root and matches the directory checked during
        // initialization.
        return new File(root,"../../lib/wrapper").getAbsolutePath();
    }

    public WDKLog getWDKLog()
    {
        return log;
    }

    public File getFilterConfig()
    {
        return new File(root,"../../www/docs/conf/filters.xml");
    }

    public boolean shouldCheckLicense()
    {
      return true;
    }

    /**
     * Default WDKLog implementation.
     */
    public void errorMsg(String message)
    {
        if (errorEnabled)
            System.out.println(message);
    }

    public void traceMsg(String message)
    {
        if (traceEnabled)
            System.out.println(message);
    }

    public void stackTraceMsg(Throwable exception)
    {
        if (errorEnabled)
            exception.printStackTrace(System.out);
    }

    public void wrapperErrorMsg(Query query, String wrapper,
                                String message)
    {
        // The message includes the query only when one is given.
        if (errorEnabled) {
            if (query != null)
                System.out.println(wrapper + ": error with query " +
                                   query + " : " + message);
            else
                System.out.println(wrapper + ": error : " + message);
        }
    }

    public void wrapperTraceMsg(Query query, String wrapper,
                                String message)
    {
        if (traceEnabled) {
            if (query != null)
                System.out.println(wrapper + ": query " + query +
                                   " : " + message);
            else
                System.out.println(wrapper + ": " + message);
        }
    }

    public void wrapperStackTraceMsg(Query query, String wrapper,
                                     Throwable exception)
    {
        if (errorEnabled) {
            if (query != null)
                System.out.println(wrapper + ": error with query " + query);
            else
                System.out.println(wrapper + ": error");
            // The stack trace prints after the header line in both branches.
            exception.printStackTrace(System.out);
        }
    }

    public void wrapperLoadMsg(String name,
                               String version)
    {
        if (traceEnabled)
            System.out.println("Load " + name + " version " + version);
    }

    /**
     * Errors are printed only when errorEnabled is set, through the same path as other throwables.
     */
    public void handleError(Error error)
    {
        stackTraceMsg(error);
    }
}

package calrevik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Simple handling of resources for this Client. By requiring the list of .xx. where xx. is a common part to all the
 * language specific verison, this implemention does not depnds on any file name. Client MUST call setBundleFiles()
 * before loading an locale it can use (loadBundle or initSupportedLocale).
 * 
 * Utilise un nom de fichier de type Properties java classique, et non pas UTF-8. xx. represente la partie commune a 
 * toutes les langues.
 *
 * NE PAS UTILISER LES METHODES STATIQUES, car on doit garder la possibilite d'etre plusieurs par JVM.
 *  
 */
public class ClassPathResourceManager extends ResourceManager {

    static final long serialVersionUID = 123;

    /**
     * Tablo of common elements of name. !!! setBundleFiles() must be called before loadBundle() !!!
     */
    public String[] bundleFiles = null;

    private String clientPath = null;

    /**
     * Constructor that gets the list common part of file names, and the locale language we expect to use.
     * 
     * @param bundleFiles
     *            list of client file name to load as resource bundles
     * @param defaultLocale
     *            the locale we intend to use
     */
    public ClassPathResourceManager(String[] bundleFiles, String defaultLocale) {
        this.setBundleFiles(bundleFiles);
        this.setSupportedLocale(defaultLocale);
    }

    /**
     * Constructor that gets the list common part of file names. Call the parent MUST call setSupportedLocale(lang) or
     * initSupportedLocale before loading an locale it can use (loadBundle or initSupportedLocale).
     * 
     * @param bundleFiles list of client file name to load as resource bundles
     */
    public ClassPathResourceManager(String[] bundleFiles) {
        this.setBundleFiles(bundleFiles);
    }

    /**
     * Constructor to creat object that will be initialized using init() or loading of cached resources before
     * any usable time. For now user will have to call the parent setSupportedLocale or these objects won't
     * know.
     *  
     */
    public ClassPathResourceManager() {}

    //---------------------

    public void setBundleFiles(String[] newBundleFiles) {
        // Copies the array, so later changes by the caller do not reach it. A null argument throws
        // NullPointerException at length, before the try.
        this.bundleFiles = new String[newBundleFiles.length];
        try {
            System.arraycopy(newBundleFiles, 0, this.bundleFiles,
                    0, newBundleFiles.length);
        }
        catch (Exception e) {
            System.err
                    .println("Impossible to set the list of localization files. Caught " + e);
        }
    }

    public String getLocale() {
        return super.getLocale();
    }
    
    public Locale getLocaleObject() {
        return super.getLocaleObject();
    }

    protected void setLocale(String currentLocale) throws ConfigException {
        super.setLocale(currentLocale);
        // Also changes the JVM-wide default locale. With several managers in one JVM, the last one
        // to set its locale wins.
        Locale.setDefault(this.getLocaleObject());
    }

    /**
     * Load the bundle as reference all the client resource formatted as java properties. For each bundle file,
     * tries to reads the matching java properties found in classpath.
     *  
     */
    public void loadBundle(String newLanguage) throws ConfigException {
        if (bundleFiles == null)
            throw new ConfigException("No file to load! First set the list of file name to load",
                    "-");
        // Gets one entry per bundle file, so it is empty only when bundleFiles has length zero.
        Vector clientPorps = new Vector();
        // Language only, with no country.
        Locale localeFromLanguage = new Locale(newLanguage, "");
        for (int i = 0; i < bundleFiles.length; i++)
            clientPorps.addElement(this.loadPropsFromSystemBundle(bundleFiles[i], localeFromLanguage));
        if (clientPorps.isEmpty())
            throw new ConfigException(
                    "No property resource bundle loaded, so no localization available for your client ",
                    "-");
        else
            this.setResourceBundle(clientPorps);
        // Runs last, so the locale changes only after the bundles were set. A failure above leaves
        // it as it was.
        this.setLocale(newLanguage);
    }

    /**
     * Set the client.conf to get the environment (servlet) specific list of supported locale
     * 
     * @param clientPath
     *            define a String to give the path of client.conf
     * @see initSupportedLocale
     *  
     */
    public void setClientPath(String clientPath) {
        this.clientPath = clientPath;
    }

    protected void initSupportedLocale() throws ConfigException {
        // path is built before the null check. With clientPath null, the method does nothing.
        String fileName, fromDiffDir, path = this.clientPath + "/conf/client.conf";
        if (this.clientPath != null) {
            File clPath;
            try {
                clPath = new File(new File(this.clientPath).getCanonicalPath());
            }
            catch (IOException e) {
                throw new ConfigException("Can't find the path specified, invalid path",
                        this.clientPath);
            }
            // A file at clientPath names the real config through calrevik.clientPath, resolved
            // against that file's directory. For example, "/srv/app/boot.conf" holding
            // "conf/client.conf" gives "/srv/app/conf/client.conf". A directory at clientPath
            // keeps the default path.
            if (clPath.isFile()) {
                try {
                    FileInputStream clFile = new FileInputStream(clPath);
                    Properties clProp = new Properties();
                    clProp.load(clFile);
                    clFile.close();
                    fileName = clProp.getProperty("calrevik.clientPath");
                    if (fileName == null) {
                        // Fallback order: the file's entry, then the system property, then
                        // "/conf/client.conf".
                        fileName = System.getProperty("calrevik.clientPath", "/conf/client.conf");
                    }
                    String dir = clPath.getCanonicalPath();
                    fromDiffDir = dir.substring(0, dir.lastIndexOf(clPath.getName()));
                    path = fromDiffDir + fileName;
                }
                catch (FileNotFoundException e) {
                    throw new ConfigException("Can't read the file ", clPath.getName());
                }
                catch (IOException e) {
                    throw new ConfigException("Can't load the file ", clPath.getName());
                }
            }
            // loadExtraLocales returns null when calrevik.extraLocales is absent.
            this.setSupportedLocale(this.loadExtraLocales(path));
        }
    }

    /**
     * Reads the calrevik.extraLocales entry of the given properties file.
     * 
     * @return the value of calrevik.extraLocales, or null if absent.
     * @throws ConfigException
     *             if the file can't be found or read
     */
    private String loadExtraLocales(String firstPropLocation) throws ConfigException {
        Properties localizedPropFnames = new Properties();
        try {
            FileInputStream basePropStream = new FileInputStream(firstPropLocation);
            localizedPropFnames.load(basePropStream);
            basePropStream.close();
        }
        catch (FileNotFoundException e) {
            throw new ConfigException("Can't find ", firstPropLocation);
        }
        catch (IOException e) {
            throw new ConfigException("Can't read ", firstPropLocation);
        }
        return localizedPropFnames.getProperty("calrevik.extraLocales");
    }

    /**
     * Only clientPath is written, with null stored as "" because writeUTF rejects null.
     * bundleFiles is not restored, so setBundleFiles must be called again before loadBundle.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(this.clientPath == null ? "" : this.clientPath);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.clientPath = in.readUTF();
        // Maps "" back to null, so an empty path and no path read back the same.
        if (this.clientPath.length() == 0)
            this.clientPath = null;
    }

}

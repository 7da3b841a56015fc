/*
 * Reads an adapter bundle, a zip archive, entirely inside the constructor and keeps what it finds.
 * The matching configuration file goes into properties, class bytes go to a DynamicLoader obtained
 * from the DynamicLoaderSet, localized property files are merged per locale, the license is kept
 * as bytes, and every other non-empty entry is stored as data under its base file name. After the
 * scan the constructor validates the configuration, builds the loader, then picks and loads the
 * entry class. It then merges localized property files found beside the bundle on disk. Callers
 * later read through the getters, and updateDataEntry rewrites one data entry both in memory and
 * in the archive, keeping an ".old" backup.
 */
package calrevik.adapter.loading;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import calrevik.adapter.definition.AdapterBundleConfig;
import calrevik.adapter.definition.AdapterConfigException;
import calrevik.server.security.LicenseManager;
import calrevik.server.security.PermissionException;
import calrevik.util.PropsUtil;
import calrevik.util.StreamUtil;

/**
 *  Loads an adapter bundle file: reads its configuration file, classes, license,
 *  localized properties and data entries, then loads its entry class.
 */
class AdapterBundleLoader implements AdapterBundleConfig {
    /**
     * Filled from the last license entry met during the scan; stays null when the bundle has none
     * or its bytes cannot be read.
     */
    private byte[] licenseBytes;
    /**
     * Maps a locale code, as returned by localeOf, to the Properties merged first from bundle
     * entries and then from files next to the bundle.
     */
    protected Hashtable localizedProperties;
    protected Properties properties;
    /**
     * Maps the base file name of each non-empty data entry to its bytes; entries with the same
     * base name in different folders share one key, so the one met later in the scan wins.
     */
    protected Hashtable dataEntries;
    private File bundleFile;
    private String bundleName;
    /**
     * Dotted folder prefix of the configuration entry, set once by registerConfFile and used to
     * form the default entry class name; null means no configuration file was registered.
     */
    private String confFileName;
    /**
     * Static, so one setVerbose call switches the console trace for every loader.
     */
    private static boolean verbose;
    public static final String JAR_SUFFIX = ".jar";
    public static final String CONF_SUFFIX = ".conf".intern();
    private static final String CLASS_SUFFIX = ".class".intern();
    private static final String LICENSE_SUFFIX = ".license".intern();
    private static final String QML_SUFFIX = ".qml".intern();
    public static final String MANIFEST_SUFFIX = ".MF".intern();
    /**
     * Keys that validateProperties requires and that the summary and the missing-file message
     * list.
     */
    private static final String[] MANDATORY_PROPS = {"query", "result"};
    /**
     * Character code that localeOf searches for; the locale is the two characters after its last
     * occurrence.
     */
    private static int localeSeparator = 95;


    /**
     * All loading happens here; any failed check throws before the object is returned.
     */
    public AdapterBundleLoader(String bundleFileName, DynamicLoaderSet loaderSet) throws AdapterConfigException {
        this.localizedProperties = new Hashtable();
        this.properties = new Properties();
        this.licenseBytes = null;
        this.dataEntries = new Hashtable();
        this.bundleFile = null;
        this.bundleName = null;
        this.confFileName = null;
        ZipFile zip = null;
        InputStream licenseFile = null;

        try {
            try {
                // The canonical path is kept so initBundleName, loadLocalizedFiles and
                // updateDataEntry work on the resolved location.
                this.bundleFile = new File((new File(bundleFileName)).getCanonicalPath());
                zip = new ZipFile(bundleFileName);
            } catch (Exception openError) {
                String backupName = "";

                try {
                    // The backup path only feeds the error message; the exception below is thrown
                    // whether or not the backup opens, and a backup zip that did open is closed by
                    // the outer finally.
                    backupName = (new File(bundleFileName)).getCanonicalPath() + ".old";
                    zip = new ZipFile(backupName);
                } catch (Exception ignored) {
                    ;
                }

                throw new AdapterConfigException("unable to open bundle file:" + bundleFileName + ". Try to copy the backup file " + backupName, openError);
            }

            // Must run before the scan, because the configuration match below compares entries
            // against bundleName.
            this.initBundleName();
            this.logBundleLoad(bundleFileName);
            Hashtable classes = new Hashtable();
            Enumeration entries = zip.entries();
            String packageName = null;
            String entryName = null;

            try {
                boolean mainClassFound = false;

                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    entryName = entry.getName();
                    String extension = null;

                    try {
                        // Entries with no dot anywhere in their path, such as plain folder
                        // entries, are skipped.
                        extension = extensionOf(entryName);
                    } catch (AdapterConfigException noExtension) {
                        continue;
                    }

                    packageName = this.resolvePackageName(packageName, extension, entryName);
                    // Set only when the entry path itself equals the candidate, e.g. entry
                    // "a/b/b.class" with candidate "a/b/b.class".
                    if (entryName.equals(packageName)) {
                        mainClassFound = true;
                    }

                    if (extension.equals(CONF_SUFFIX)) {
                        // Only a configuration file whose base name matches the bundle name is
                        // read; for bundle "foo_v12.jar", "x/foo.conf" is loaded while
                        // "x/bar.conf" is ignored and not stored as data.
                        if (stripSuffix(bareFileName(entryName), CONF_SUFFIX).equals(this.bundleName)) {
                            // Each readEntryStream call reads the entry again into a new buffer,
                            // so the logger gets its own stream after load has consumed the first.
                            this.properties.load(readEntryStream(zip, entry));
                            this.logEntryLoad(CONF_SUFFIX, entryName, readEntryStream(zip, entry));
                            this.registerConfFile(entryName);
                        }
                    } else if (extension.equals(LICENSE_SUFFIX)) {
                        String resource = entryName.replace('/', '.').replace(File.pathSeparatorChar, '.');
                        if (resource.lastIndexOf(46) == -1) {
                            throw new AdapterConfigException("Impossible to extract extension name from property file:" + entryName);
                        }

                        // Kept as a stream and turned into bytes only after the loader is created.
                        licenseFile = readEntryStream(zip, entry);
                        this.logEntryLoad(LICENSE_SUFFIX, entryName, readEntryStream(zip, entry));
                    } else if (extension.equals(CLASS_SUFFIX)) {
                        // Class bytes are keyed by dotted class name, e.g. "a/b/C.class" becomes
                        // "a.b.C", and go to createLoader after the scan.
                        classes.put(this.toClassName(entryName), readEntryStream(zip, entry));
                        this.logEntryLoad(CLASS_SUFFIX, entryName, readEntryStream(zip, entry));
                    } else if (extension.equals(LOCALIZED_PROPS_SUFFIX)) {
                        // Bundle entries and files read later by loadLocalizedFiles share one
                        // Properties per locale, so disk files replace keys of the same name.
                        String locale = localeOf(entryName);
                        Properties lprops = (Properties) this.localizedProperties.get(locale);
                        if (lprops == null) {
                            lprops = new Properties();
                            this.localizedProperties.put(locale, lprops);
                        }

                        lprops.load(readEntryStream(zip, entry));
                        this.logEntryLoad(LOCALIZED_PROPS_SUFFIX, entryName, readEntryStream(zip, entry));
                    } else if (extension.equals(MANIFEST_SUFFIX)) {
                        this.logEntryLoad(MANIFEST_SUFFIX, entryName, null);
                    } else {
                        // Zero-size entries and entries whose size is unrecorded (getSize returns
                        // -1) are logged but not stored.
                        int size = (int) entry.getSize();
                        int i;
                        if (size > 0) {
                            byte[] bais = new byte[size];
                            InputStream is = zip.getInputStream(entry);

                            // Repeats reads until the declared size is copied, since one read may
                            // return fewer bytes than asked.
                            for (i = 0; i < size; i += is.read(bais, i, size - i)) {
                                ;
                            }

                            // Keyed by base name after canonical resolution, e.g.
                            // "data/x/../cfg.xml" becomes "cfg.xml"; getData, validateProperties
                            // and updateDataEntry use the same key form.
                            String dataKey = canonicalFileName(entryName);
                            this.dataEntries.put(dataKey, bais);
                            this.logEntryLoad(extension, entryName, new ByteArrayInputStream(bais));
                        } else {
                            this.logEntryLoad(extension, entryName, null);
                        }
                    }
                }

                String entryClass = this.getProperty("entryClass");
                // Without an explicit entryClass the bundle must contain a class at the candidate
                // path; resolveEntryClass later applies its own default rule.
                if (entryClass == null) {
                    if (!mainClassFound) {
                        AdapterConfigException notFound = new AdapterConfigException("the wrapper main class is not found in bundle [" + bundleFileName + "]: check the property \'entryClass\' in its configuration file.");
                        ConfigWrapper.getWDKLog().stackTraceMsg(notFound);
                        throw notFound;
                    }
                } else if (mainClassFound && !entryClass.equals(packageName)) {
                    // The reported path swaps the bundle's last extension for ".conf", e.g.
                    // "lib/foo.jar" gives "lib/foo.conf".
                    int dotIndex = bundleFileName.lastIndexOf('.');
                    String confFile = bundleFileName.substring(0, dotIndex) + ".conf";
                    System.out.println("\n====================================================");
                    System.out.println("Warning: the property \'entryClass=" + entryClass + "\' in the configuration file [" + confFile + "] overrides the wrapper main class [" + packageName + "] in bundle [" + bundleFileName + "].");
                    System.out.println("====================================================\n");
                }
            } catch (EOFException eof) {
                ConfigWrapper.getWDKLog().stackTraceMsg(eof);
                throw new AdapterConfigException("impossible to read from corrupted bundle file:" + bundleFileName + "while reading the entry:" + entryName + " Check the corresponding file for invalid characters. Caught:" + eof, eof);
            } catch (IOException ioe) {
                ConfigWrapper.getWDKLog().stackTraceMsg(ioe);
                throw new AdapterConfigException("impossible to read from bundle file:" + bundleFileName + " caught:" + ioe, ioe);
            }

            // Needs the finished scan: it checks confFileName from registerConfFile and looks up
            // the qml value among dataEntries.
            this.validateProperties();
            // Built before resolveEntryClass, which loads the entry class through this loader.
            DynamicLoader loader = this.createLoader(classes, loaderSet);
            if (licenseFile != null) {
                try {
                    // A failure is logged and leaves licenseBytes null without stopping the load.
                    this.licenseBytes = StreamUtil.getBytes(licenseFile);
                } catch (IOException ioe) {
                    ConfigWrapper.getWDKLog().stackTraceMsg(ioe);
                }
            }

            this.resolveEntryClass(classes.keys(), loader);
            // Runs after resolveEntryClass, so a missing or unloadable entry class stops the load
            // before any disk file is read.
            this.loadLocalizedFiles();
            this.logBundleSummary();
        } finally {
            // Closed on success and on failure; all needed entry content was already copied into
            // memory.
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ioe) {
                    ConfigWrapper.getWDKLog().stackTraceMsg(ioe);
                }
            }

        }

    }

    /**
     * Resolves the path against the working directory and keeps only the last name element, e.g.
     * "a/./b/c.txt" becomes "c.txt".
     */
    private static String canonicalFileName(String fileName) throws IOException {
        File file = new File(fileName);
        String canonicalFileName = file.getCanonicalPath();
        file = new File(canonicalFileName);
        return file.getName();
    }

    /**
     * Derives a candidate main class path from a class entry's folders: "foo/X.class" gives
     * "foo/foo.class", and "a/b/X.class" gives "a/b/b.class" unless the path contains "embedded",
     * "rule", "bundle" or "resources". Root-level entries give no candidate. The first candidate
     * is taken as is; a later one replaces it only when its file name slice equals its last folder
     * slice, which holds for the deeper form but not for "foo/foo.class".
     */
    private String resolvePackageName(String packageName, String extension, String entryName) {
        if (!CLASS_SUFFIX.equals(extension)) {
            return packageName;
        } else {
            String wi = null;
            // 47 is the slash, so this finds the end of the folder part.
            int lastSlashIdx = entryName.lastIndexOf(47);
            String lastFolder;
            int lastSlashIdx1;
            String lastFolder2;
            String classNameFileName;
            if (lastSlashIdx != -1) {
                lastFolder = entryName.substring(0, lastSlashIdx);
                lastSlashIdx1 = lastFolder.lastIndexOf(47);
                if (lastSlashIdx1 == -1) {
                    wi = lastFolder + '/' + lastFolder + ".class";
                } else if (entryName.lastIndexOf("embedded") == -1 && entryName.lastIndexOf("rule") == -1 && entryName.lastIndexOf("bundle") == -1 && entryName.lastIndexOf("resources") == -1) {
                    // lastFolder2 keeps its leading slash, so the sum reads "a/b" + "/b".
                    lastFolder2 = lastFolder.substring(lastSlashIdx1, lastFolder.length());
                    classNameFileName = lastFolder + lastFolder2;
                    wi = classNameFileName + ".class";
                } else {
                    wi = null;
                }
            }

            if (wi != null) {
                if (packageName != null && !packageName.equals("")) {
                    lastSlashIdx = wi.lastIndexOf(47);
                    if (lastSlashIdx > 0) {
                        // Uses the start of the string when there is no earlier slash, e.g.
                        // "foo/foo.class" compares "foo" with "/foo" and keeps the earlier
                        // candidate.
                        lastSlashIdx1 = wi.lastIndexOf(47, lastSlashIdx - 1);
                        if (lastSlashIdx1 <= 0) {
                            lastSlashIdx1 = 0;
                        }

                        lastFolder = wi.substring(lastSlashIdx1, lastSlashIdx);
                        // 46 is the dot, so this is the file name with leading slash and no
                        // ".class", e.g. "/b" for "a/b/b.class", matching the "/b" folder slice.
                        lastFolder2 = wi.substring(lastSlashIdx, wi.lastIndexOf(46));
                        if (lastFolder2.equals(lastFolder)) {
                            packageName = wi;
                        }
                    }
                } else {
                    packageName = wi;
                }
            }

            return packageName;
        }
    }

    /**
     * Drops a version tag and the ".jar" suffix, e.g. "foo_v12.jar" gives "foo"; a name without
     * ".jar" makes stripSuffix throw.
     */
    public void initBundleName() {
        String bundleFileName = this.bundleFile.getName();
        this.bundleName = stripSuffix(stripVersion(bundleFileName), ".jar");
    }

    /**
     * The folder part becomes a dotted prefix, e.g. "a/b/foo.conf" with bundle "foo" gives "a.b.",
     * and a root-level "foo.conf" gives "".
     */
    public void registerConfFile(String entryName) throws AdapterConfigException {
        String prefix = stripSuffix(entryName, this.bundleName + CONF_SUFFIX);
        if (this.confFileName == null) {
            this.confFileName = this.toPackageName(prefix);
        } else {
            throw new AdapterConfigException("The wrapper bundle configuration file (e.g. <backend>.conf>) is a mandatory file unique in the bundle. It is present more than once in the bundle [" + this.bundleFile + "]. Please keep the necessary one and replace the name of the other in the bundle.");
        }
    }

    public byte[] getLicenseBytes() {
        return this.licenseBytes;
    }

    /**
     * Each call returns a new stream starting at the stored bytes, so readers do not share a
     * position; an unknown key throws rather than returning null.
     */
    public synchronized InputStream getData(String key) throws AdapterConfigException {
        if (!this.dataEntries.containsKey(key)) {
            throw new AdapterConfigException("Impossible to serve data file:" + key + " from bundle:" + this.bundleFile);
        } else {
            return new ByteArrayInputStream((byte[]) ((byte[]) this.dataEntries.get(key)));
        }
    }

    /**
     * A snapshot of the keys taken under the lock, in Hashtable iteration order rather than
     * archive order.
     */
    public synchronized List listData() {
        Enumeration e = this.dataEntries.keys();
        ArrayList r = new ArrayList();

        while (e.hasMoreElements()) {
            r.add((String) e.nextElement());
        }

        return r;
    }

    /**
     * Uses get, so only directly stored keys are seen; a missing key gives null.
     */
    public String getProperty(String key) {
        return (String) this.properties.get(key);
    }

    /**
     * Callers can change the copy without touching the loader's own properties.
     */
    public Properties getProperties() {
        return (Properties) this.properties.clone();
    }

    /**
     * Takes the table for lang, else English when lang is not "en", else an empty one, wrapped as
     * defaults of a new Properties. Base properties whose keys appear in props are put on top and
     * override localized values. Localized values remain defaults, visible through getProperty and
     * propertyNames but not through get or keys.
     */
    public Properties getPropertiesForLocale(String lang, Vector props) {
        Properties localizedProperties;
        if (this.localizedProperties.containsKey(lang)) {
            localizedProperties = new Properties((Properties) this.localizedProperties.get(lang));
        } else if (!lang.equals("en") && this.localizedProperties.containsKey("en")) {
            localizedProperties = new Properties((Properties) this.localizedProperties.get("en"));
        } else {
            localizedProperties = new Properties();
        }

        Enumeration enum1 = this.properties.keys();

        while (enum1.hasMoreElements()) {
            String p = (String) enum1.nextElement();
            if (props.contains(p)) {
                localizedProperties.put(p, this.properties.get(p));
            }
        }

        return localizedProperties;
    }

    /**
     * No English fallback here; an unknown locale or key gives null.
     */
    public String getLocalizedProperty(String key, String lang) {
        String value = null;
        Properties p = (Properties) this.localizedProperties.get(lang);
        if (p != null) {
            value = (String) p.get(key);
        }

        return value;
    }

    public File getBundleFile() {
        return this.bundleFile;
    }

    public void setBundleFile(File bundleFile) {
        this.bundleFile = bundleFile;
    }

    public String getBundleName() {
        return this.bundleName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    protected static void setVerbose(boolean verbose1) {
        verbose = verbose1;
    }

    protected static boolean isVerbose() {
        return verbose;
    }

    /**
     * Renames the bundle to its ".old" backup, copies every entry into a new archive at the
     * original path, and gives newContent to entries whose base name equals name. Failures are
     * logged, not thrown. On success the backup stays on disk and the memory copy is updated; an
     * exception after the rename makes the finally block restore the backup.
     */
    protected synchronized void updateDataEntry(String name, byte[] newContent) {
        // Only names already stored as data can be updated, so class, configuration, license and
        // localized entries are refused.
        if (!this.dataEntries.containsKey(name)) {
            ConfigWrapper.getWDKLog().errorMsg("Unable to update a file in the wrapper jar file. There is no data entry named " + name + " in the wrapper jar file " + this.bundleFile);
        } else if (!this.bundleFile.exists()) {
            ConfigWrapper.getWDKLog().errorMsg("Unable to update a file in the wrapper jar file. The wrapper jar file " + this.bundleFile + " does not exist anymore.");
        } else {
            boolean backupDone = false;
            String absoluteFileName = this.bundleFile.getAbsolutePath();
            File backupFile = new File(absoluteFileName + ".old");

            try {
                // The new archive and the restore step both use this canonical path.
                absoluteFileName = this.bundleFile.getCanonicalPath();
                backupFile.delete();
                if (this.bundleFile.renameTo(backupFile)) {
                    // Until both archives are closed, an exception leaves this true and triggers
                    // the restore.
                    backupDone = true;
                    ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(absoluteFileName));
                    ZipFile inZip = new ZipFile(backupFile);
                    Enumeration entries = inZip.entries();
                    boolean updatePerformed = false;

                    while (entries.hasMoreElements()) {
                        ZipEntry inZipEntry = (ZipEntry) entries.nextElement();
                        // Compared by base file name, the key form used when the data map was
                        // filled.
                        String fileName = canonicalFileName(inZipEntry.getName());
                        if (!fileName.equals(name)) {
                            ZipEntry copyEntry = new ZipEntry(inZipEntry);
                            // Recompression can change the compressed size, and ZipOutputStream
                            // rejects a mismatch with the copied value; -1 lets it compute the
                            // size.
                            copyEntry.setCompressedSize(-1L);
                            outZip.putNextEntry(copyEntry);
                            InputStream entryIn = inZip.getInputStream(inZipEntry);
                            byte[] buf = new byte[1024];

                            int bytesRead;
                            while ((bytesRead = entryIn.read(buf)) >= 0) {
                                outZip.write(buf, 0, bytesRead);
                            }

                            entryIn.close();
                            outZip.closeEntry();
                        } else {
                            ZipEntry outZipEntry = new ZipEntry(inZipEntry.getName());
                            outZip.putNextEntry(outZipEntry);
                            outZipEntry.setComment(inZipEntry.getComment());
                            outZipEntry.setTime(System.currentTimeMillis());
                            outZipEntry.setSize((long) newContent.length);
                            outZip.write(newContent);
                            updatePerformed = true;
                            outZip.closeEntry();
                        }
                    }

                    outZip.close();
                    inZip.close();
                    // Both archives are complete, so the restore must not run.
                    backupDone = false;
                    if (!updatePerformed) {
                        ConfigWrapper.getWDKLog().errorMsg("Unable to update a file in the wrapper jar file. There is no entry named " + name + " in the wrapper jar file " + absoluteFileName);
                    }
                    // Updated even when no archive entry matched and only an error was logged.
                    this.dataEntries.put(name, newContent);
                } else {
                    ConfigWrapper.getWDKLog().errorMsg("Unable to perform a backup of " + absoluteFileName + " to " + backupFile + ". The backup file may already exist and not be writable");
                }
            } catch (IOException ioe) {
                ConfigWrapper.getWDKLog().errorMsg("Unable to update a file in the wrapper jar file. The wrapper jar file " + absoluteFileName + " may have change since last reload.");
                ConfigWrapper.getWDKLog().stackTraceMsg(ioe);
            } finally {
                // Restore the backup if the rewrite of the bundle did not complete
                if (backupDone) {
                    // Reached only after a failed rewrite; the partial archive is deleted and the
                    // backup renamed back.
                    if (!backupFile.exists()) {
                        ConfigWrapper.getWDKLog().errorMsg("Cannot revert to the previous version of " + absoluteFileName + ". A copy should be stored in " + backupFile + " but it is not there.");
                    } else {
                        File newBundleFile = new File(absoluteFileName);
                        newBundleFile.delete();
                        if (!backupFile.renameTo(newBundleFile)) {
                            ConfigWrapper.getWDKLog().errorMsg("Cannot revert to the previous version of " + absoluteFileName + "(Old version is stored in " + backupFile + ").");
                        }
                    }
                }

            }

        }
    }


    public void logBundleLoad(String bundleFileName) {
        if (isVerbose()) {
            System.out.println("|       ___________________________________________________________");
            System.out.println("|       | Load the bundle <" + this.bundleName + "> in:" + bundleFileName + ".");
        }

    }

    /**
     * Configuration and localized entries are also parsed and their keys printed, so the stream
     * passed must be separate from the one used for loading. Manifest entries print nothing, and a
     * parse failure is reported without being rethrown.
     */
    public void logEntryLoad(String extension, String entry, InputStream bais) {
        if (isVerbose()) {
            try {
                if (extension.equals(CONF_SUFFIX)) {
                    System.out.println("|       |   Load unlocalized properties file:" + entry);
                    logPropertyFile(bais);
                } else if (extension.equals(CLASS_SUFFIX)) {
                    System.out.println("|       |   Load class                      :" + entry);
                } else if (extension.equals(LOCALIZED_PROPS_SUFFIX)) {
                    System.out.println("|       |   Load localized properties file  :" + entry);
                    logPropertyFile(bais);
                } else if (!extension.equals(MANIFEST_SUFFIX)) {
                    System.out.println("|       |   Load wrapper unknown file format:" + entry);
                }
            } catch (IOException ioe) {
                System.out.println("!!!  An error occurred when reading  :" + entry + ".");
            }

        }
    }

    /**
     * Runs last, so the printed qml is the configured value or the default set by
     * resolveEntryClass.
     */
    public void logBundleSummary() {
        if (isVerbose()) {
            System.out.println("|       |   Entry class of this bundle is   :" + this.properties.get("entryClass"));
            System.out.println("|       |   QML file of this bundle is      :" + this.properties.get("qml"));
            System.out.println("|       |   Mandatory property              :");
            System.out.println("|       |       ___________________________________________________________");

            for (int i = 0; i < MANDATORY_PROPS.length; ++i) {
                System.out.println("|       |       | <" + MANDATORY_PROPS[i] + ">=<" + this.properties.get(MANDATORY_PROPS[i]) + ">");
            }

            System.out.println("|       |       |__________________________________________________________");
            System.out.println("|       ___________________________________________________________");
        }

    }

    /**
     * Parses into a throwaway Properties only for printing; the loader's own properties are
     * untouched.
     */
    public static void logPropertyFile(InputStream bais) throws IOException {
        Properties test = new Properties();
        test.load(bais);
        System.out.println("|       |       ___________________________________________________________");
        Enumeration keys = test.propertyNames();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            System.out.println("|       |       | <" + key + ">=<" + test.getProperty(key) + ">");
        }

        System.out.println("|       |       ___________________________________________________________");
    }

    /**
     * The message lists the mandatory keys separated by commas, giving "[query,result]".
     */
    private void checkConfFilePresent() throws AdapterConfigException {
        if (this.confFileName == null) {
            String message = "The wrapper bundle configuration file (e.g. <backend>.conf>) is a mandatory file unique in the bundle. It is not present in the bundle [" + this.bundleFile + "]. Please add one with the mandatory attributes [";

            for (int i = 0; i < MANDATORY_PROPS.length - 1; ++i) {
                message = message + MANDATORY_PROPS[i] + ",";
            }

            if (0 < MANDATORY_PROPS.length) {
                message = message + MANDATORY_PROPS[MANDATORY_PROPS.length - 1];
            }

            String excMessage = message + "].";
            throw new AdapterConfigException(excMessage);
        }
    }

    /**
     * Runs before resolveEntryClass adds the qml default, so only a configured qml value must name
     * a data entry, by base file name.
     */
    protected void validateProperties() throws AdapterConfigException {
        this.checkConfFilePresent();
        if (this.properties.containsKey("qml")) {
            String qmlFilename = (String) this.properties.get("qml");
            if (!this.dataEntries.containsKey(qmlFilename)) {
                throw new AdapterConfigException("Invalid property:qml in:" + this.bundleFile);
            }
        }

        for (int i = 0; i < MANDATORY_PROPS.length; ++i) {
            if (!this.properties.containsKey(MANDATORY_PROPS[i])) {
                throw new AdapterConfigException("Undefined mandatory property:" + MANDATORY_PROPS[i] + " in:" + this.bundleFile);
            }
        }

    }

    /**
     * Without an explicit entryClass the default is the configuration prefix plus bundle name,
     * e.g. "a.b." + "foo" gives "a.b.foo", which must be among the collected class names. The
     * license check runs before the class is loaded, and qml then defaults to the bundle name plus
     * ".qml", e.g. "foo.qml".
     */
    private void resolveEntryClass(Enumeration classNames, DynamicLoader loader) throws AdapterConfigException {
        String className;
        if (!this.properties.containsKey("entryClass")) {
            while (classNames.hasMoreElements()) {
                className = (String) classNames.nextElement();
                if (className.equals(this.confFileName + this.bundleName)) {
                    this.properties.put("entryClass", className);
                    break;
                }
            }

            if (!this.properties.containsKey("entryClass")) {
                throw new AdapterConfigException("Impossible to find entry Class in bundle matching default rule. Bundle:" + this.bundleFile);
            }
        }

        try {
            if (ConfigWrapper.shouldCheckLicense()) {
                // The checked resource is "wrapperDeny." followed by the entry class name.
                LicenseManager.checkResourcePermission("wrapperDeny." + this.properties.get("entryClass"), "No");
            }
        } catch (PermissionException pe) {
            ConfigWrapper.getWDKLog().errorMsg("Insufficient license privilege to load wrapper class:" + this.properties.get("entryClass"));
            throw new AdapterConfigException("Permission denied to instantiate bundle:" + this.bundleFile);
        }

        className = (String) this.properties.get("entryClass");

        try {
            // Loads and links the class through the bundle's own loader.
            loader.loadClass(className, true);
        } catch (ClassNotFoundException cnfe) {
            throw new AdapterConfigException("Impossible to load entryClass:" + className, cnfe);
        }

        if (!this.properties.containsKey("qml")) {
            this.properties.put("qml", this.bundleName + QML_SUFFIX);
        }

    }

    /*
    ** Reads the localized property files lying next to the bundle file.
    */
    private void loadLocalizedFiles() {
        // Cuts the file name off the path to get the directory, e.g. "lib/foo_v12.jar" gives
        // "lib/".
        String jarName = this.bundleFile.getName();
        String jarFilePath = this.bundleFile.getPath();
        String jarFileDir = jarFilePath.substring(0, jarFilePath.lastIndexOf(jarName));


        String[] localizedFiles = new File(jarFileDir).list();
        for ( int i = 0; i < localizedFiles.length; ++i) {
            String f = localizedFiles[i];
            if ( f.startsWith(this.bundleName) && f.endsWith(LOCALIZED_PROPS_SUFFIX) ) {
                String locale = null;
                try {
                    locale = localeOf(f);
                    // Keeps only names made of the bundle name, one separator, a two-character
                    // locale and the suffix; anything longer is skipped.
                    if(f.length() != this.bundleName.length() + 1 + locale.length() + AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX.length()) {
                        continue;
                    }
                    Properties lprops = (Properties) this.localizedProperties.get(locale);
                    if ( lprops == null ) {
                        lprops = new Properties();
                        this.localizedProperties.put(locale, lprops);
                    }

                    // Opened twice, once for loading and once for the trace, because loading
                    // consumes the stream.
                    FileInputStream fis = new FileInputStream(jarFileDir + "/" + f);
                    lprops.load(fis);
                    fis.close();
                    fis = new FileInputStream(jarFileDir + "/" + f);
                    logEntryLoad(LOCALIZED_PROPS_SUFFIX, jarFileDir + "/" + f, fis);
                    fis.close();
                } catch(AdapterConfigException ace) {
                } catch(IOException ioe) {
                    // A failed file is logged and the remaining files are still processed.
                    ConfigWrapper.getWDKLog().stackTraceMsg(ioe);
                }
            }
        }
    }


    /**
     * A missing visibleToLibs counts as false; otherwise PropsUtil.isTrue decides.
     */
    private DynamicLoader createLoader(Hashtable classes, DynamicLoaderSet loaderSet) throws AdapterConfigException {
        try {
            String visible = getProperty("visibleToLibs");
            boolean isVisible = visible==null ? false : PropsUtil.isTrue(visible);
            return loaderSet.loadAdapter(this.bundleFile.getAbsolutePath(), classes, isVisible);
        } catch (ClassNotFoundException cnfe) {
            throw new AdapterConfigException("impossible to load classes from bundle:" + this.bundleFile + " caught:" + cnfe, cnfe);
        }
    }

    /**
     * Strips one leading slash, turns separators into dots and adds a trailing dot, e.g. "/a/b/"
     * gives "a.b.".
     */
    private String toPackageName(String cl) throws AdapterConfigException {
        if (cl.length() == 0) {
            return "";
        } else {
            String separator = cl.charAt(0) == 47 ? cl.substring(1, cl.length()) : cl;
            String packageName = separator.replace('/', '.').replace(File.pathSeparatorChar, '.');
            if (packageName.lastIndexOf(CLASS_SUFFIX) != -1) {
                throw new AdapterConfigException("Impossible to extract package name from directory:" + cl);
            } else {
                return packageName.endsWith(".") ? packageName : packageName + ".";
            }
        }
    }

    /**
     * Cuts at the last ".class", e.g. "a/b/C.class" gives "a.b.C".
     */
    private String toClassName(String cl) throws AdapterConfigException {
        String className = cl.replace('/', '.').replace(File.pathSeparatorChar, '.');
        int np = className.lastIndexOf(CLASS_SUFFIX);
        if (np == -1) {
            throw new AdapterConfigException("Impossible to extract class name from file:" + cl);
        } else {
            return className.substring(0, np);
        }
    }

    /**
     * Returns everything from the last dot of the whole path, dot included, e.g. ".class",
     * interned.
     */
    private static String extensionOf(String cl) throws AdapterConfigException {
        int np = cl.lastIndexOf(46);
        if (np == -1) {
            throw new AdapterConfigException("Impossible to extract extension name from property file:" + cl);
        } else {
            return cl.substring(np).intern();
        }
    }

    /**
     * Returns the two characters after the last separator; fewer than two remaining make substring
     * throw.
     */
    public static String localeOf(String cl) throws AdapterConfigException {
        int np = cl.lastIndexOf(localeSeparator);
        if (np == -1) {
            throw new AdapterConfigException("Impossible to extract locale name from localized property file:" + cl);
        } else {
            return cl.substring(np + 1, np + 3);
        }
    }

    /**
     * Removes the last "_v" and exactly two characters after it, e.g. "foo_v12.jar" becomes
     * "foo.jar" whatever the version length.
     */
    public static String stripVersion(String s) {
        String VERSION_MARKER = "_v";
        int versionPos = s.lastIndexOf(VERSION_MARKER);
        String stripped;
        if (versionPos > -1) {
            stripped = s.substring(0, versionPos) + s.substring(versionPos + VERSION_MARKER.length() + 2);
        } else {
            stripped = new String(s);
        }

        return stripped;
    }

    /**
     * Cuts at the last occurrence of suffix even when it is not at the end; a missing suffix makes
     * substring throw.
     */
    public static String stripSuffix(String s, String suffix) {
        return s.substring(0, s.lastIndexOf(suffix));
    }

    public static String bareFileName(String absFileName) throws IOException {
        File file = new File(absFileName);
        String canonicalFileName = file.getCanonicalPath();
        file = new File(canonicalFileName);
        return file.getName();
    }

    /**
     * Copies the whole entry into memory using its recorded size, so the returned stream stays
     * readable after the zip is closed.
     */
    public static InputStream readEntryStream(ZipFile zip, ZipEntry entry) throws IOException {
        int size = (int) entry.getSize();
        byte[] buf = new byte[size];
        InputStream xin = zip.getInputStream(entry);

        for (int nr = 0; nr < size; nr += xin.read(buf, nr, size - nr)) {
            ;
        }

        return new ByteArrayInputStream(buf);
    }

}

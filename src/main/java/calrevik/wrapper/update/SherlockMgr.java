/*
 * Command-line tool that turns backend description files into wrapper configuration. For each
 * backend it decodes BinHex input when it can and reads the search and interpret properties
 * through SherlockLoader. It then writes a .conf file and per-locale description files beside the
 * source, records the wrapper's domain and image in a shared properties file, and registers the
 * wrapper in the server's domains.conf. main parses arguments into static fields, loads messages,
 * and then runs generateWrapper followed by addWrapperToDomain for each file. Each edit of
 * domains.conf follows the same cycle: openDomainFiles, then copy or rewrite lines from the reader
 * to a temporary writer, then closeDomainFiles, and finally replaceDomainFiles swaps the temporary
 * file in.
 */
package calrevik.wrapper.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import calrevik.util.BinaryPrintStream;
import calrevik.util.ConfigException;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;
import calrevik.util.StringUtil;
import calrevik.util.codec.BinHexDecoder;
import calrevik.util.codec.DecodeException;
import calrevik.wrapper.update.loader.SherlockLoader;

/*--------------------------------------------------------
 * file: SherlockMgr
 *--------------------------------------------------------
 * This utility produces wrappers from Sherlock
 * backend files.  It generates standard *.conf files, and
 * writes out the decoded file if the sherlock data is in
 * binhex format.  The following parameters are not handlable
 * by this SherlockMgr:
 *  + cookies
 */
public class SherlockMgr
{
    /**
     * Set by -monitor. When true, main processes every backend file found in the backends
     * directory instead of one named file, and no backend file argument is required.
     */
    static private boolean monitorMode = false;
    /**
      * The source name parameter
      **/

    static private String sourceName = null;
    /**
      * The source file that we will parse
      **/

    static private String backendFileName = null;
    /**
      * <tt>true</tt> if the backendFileName is used as given
      **/

    static private boolean useFileDirectly = false;
    /**
      * The home directory of X-Trim server.
      **/

    static private String baseDir = null;
    /**
      * The domain name in which the wrapper will be referenced.
      **/

    static private String domainName = null;
    /**
      * The name of the image file for the new wrapper
      **/

    static private String imageName = null;

    /**
     * Set by -l and read only by initResources to choose the message language; null means the
     * platform default locale.
     */
    static private String languageCode = null;
    
    /**
     * These instance fields hold the state of one domains.conf edit cycle. openDomainFiles sets
     * them, copyUntil and removeValue use the reader and writer, closeDomainFiles closes both, and
     * replaceDomainFiles renames tempDomainsFile over domainsFile. Each cycle creates a new
     * temporary file, so the fields are overwritten on every open.
     */
    private File confDir = null;
    private File domainsFile = null;
    private File tempDomainsFile = null;
    private BufferedReader domainsReader = null;
    private OutputStreamWriter domainsWriter = null;

    /**
     * Exits with status 1 if the arguments are invalid, if the backends directory cannot be
     * listed, or if any backend failed; otherwise it exits with 0. A failing backend is reported
     * and the loop moves on, so one bad file does not stop the others.
     */
    public static void main(String args[])
    {
        boolean err = false;
        boolean res = false;
        File[] backendList = null;                 
        SherlockMgr mgr = new SherlockMgr();

        System.out.println();

        // When GlobalConfig reports an NT system, console output is patched to the Cp850 code page
        // before the localized messages are printed.
        if (GlobalConfig.isRunningOnNT())
            BinaryPrintStream.patchConsole("Cp850");
            
        res = parseArgs(args);
        // Runs after parseArgs because it needs baseDir and languageCode, and before the usage
        // check because the usage text itself comes from the message bundle.
        initResources();
        
        if (!res) {
            System.out.println(ResourceBundle.getCompoundMessage("SherlockMgr.Usage", new Object[] {sourceName} ));
            System.out.println();
            System.exit(1);
        }

        if (monitorMode) {
            try {
                backendList = mgr.listBackendFiles();
            }
            catch (SecurityException ex) {
                System.out.println(ResourceBundle.getMessage("SherlockMgr.SecurityError") + " " + ex.getMessage());
                System.exit(1);
            }
        }
        else {
            // Single-file mode. With -f the backend argument is a path used as given; otherwise it
            // is a file name resolved inside the backends directory under baseDir.
            backendList = new File[1];
            
            if (useFileDirectly) {
                backendList[0] = new File(backendFileName);
            }
            else {
                // compute access to the backends
                backendList[0] = new File(baseDir + "/../wrappers/core/sherlockBackends/" + backendFileName);
            }
        }

        for (int i=0; i<backendList.length; i++) {
            // In monitor mode the domain and image are cleared before each file, so each wrapper
            // takes them from its stored entry in the properties file, or from the defaults,
            // rather than from the previous file. As a result, -dom and -im have no effect in this
            // mode.
            if (monitorMode) {
                domainName = null;
                imageName = null;
            }
                
            try {
                File confFile = null;
                boolean newDomain;
                String wrapperName;

                System.out.println(ResourceBundle.getCompoundMessage("SherlockMgr.Analysing", new Object[] {backendList[i].getName()} ));

                // generateWrapper settles domainName through saveWrapperProperties, and
                // addWrapperToDomain then registers the wrapper under that domain, so the two
                // calls must stay in this order.
                confFile = mgr.generateWrapper(backendList[i]);
                wrapperName = confFile.getName();
                newDomain = mgr.addWrapperToDomain(wrapperName);
                    
                System.out.println(ResourceBundle.getCompoundMessage("SherlockMgr.WrapperGenerated", new Object[] {wrapperName} ));

                if (newDomain) {
                    System.out.println("*************************************************");
                    System.out.println(ResourceBundle.getCompoundMessage("SherlockMgr.NewDomain", new Object[] {domainName} ));
                    System.out.println("*************************************************");
                }
            }
            catch (Exception ex) {
                // Exceptions are tested most specific first: FileNotFoundException must come
                // before IOException, which it extends.
                if (ex instanceof FileNotFoundException)
                    System.out.println(ResourceBundle.getCompoundMessage("SherlockMgr.FileNotfound", new Object[] {backendList[i], ex.getMessage() }));
                else if (ex instanceof IOException)
                    System.out.println(ResourceBundle.getMessage("SherlockMgr.IOError") + ex.getMessage());
                else if (ex instanceof SecurityException)
                    System.out.println(ResourceBundle.getMessage("SherlockMgr.SecurityError") + " " + ex.getMessage());
                else if (ex instanceof SherlockFormatException) {
                    System.out.println(ResourceBundle.getCompoundMessage("SherlockMgr.ImpossibleToParse", new Object[] {backendList[i], ex.getMessage() }));
                }
                else
                    System.out.println(ResourceBundle.getMessage("SherlockMgr.Error") + ex.getMessage());
                
                err = true;
            }

            System.out.println();
        }

        if (err)
            System.exit(1);
        else
            System.exit(0);
    }

    
    /***
     * Do the actual job.  Parses the source, and produce 
     * the resulting wrapper, returning its configuration file.
     * The wrapper is saved in the same directory 
     * <CODE>sourceFile</CODE> is.
     */

    public File generateWrapper(File sourceFile)
      throws FileNotFoundException, IOException,
             SecurityException, SherlockFormatException
    {
        // The work runs in a fixed order. The source is decoded or opened, its properties are
        // validated and read, and the result columns are computed. Then the decoded data is
        // written and the .hqx deleted, the domain and image are settled, and the .conf and locale
        // files are written. A SherlockFormatException thrown before the decoded data is written
        // leaves the source file untouched.
        String directoryErrMsg = null;
        String sourceDirectory = sourceFile.getAbsoluteFile().getParent();
        String imageCode = null;
        String line = null;
        byte[] output = null;
        boolean isBinHex = false;
        String description = null;

        FileInputStream finput = new FileInputStream(sourceFile);
        String inputFileName = null;
        InputStream inputProperties = null;

        try {
            BinHexDecoder decoder;
            
            // The stream is first offered to BinHexDecoder. If decoding succeeds, the embedded
            // file name, the decoded bytes and a stream over those bytes are all taken from the
            // decoder.
            decoder = new BinHexDecoder(finput);
            inputFileName = decoder.getFileName();
            output = decoder.getData();
            inputProperties = decoder.getDataStream();

            isBinHex = true;
        }
        catch (DecodeException ex) {
            String name = sourceFile.getName();
            // This case is possible if the file is a .src file
            // (non-encoded file), or if the file ends with
            // .hqx (binhex encoded file) *and* the file is corrupted
            if (name.endsWith(".hqx")) {
               Object args4[] = new Object[] { name, ex.getMessage() };     
               System.out.println(ResourceBundle.getCompoundMessage("SherlockMgr.ParsingWarning", args4));         
            }
            // The partly read stream is closed and the file is reopened from the start, so
            // SherlockLoader reads the raw file, and the file's own name becomes the source name.
            finput.close();
            inputFileName = sourceFile.getName();
            inputProperties = new FileInputStream(sourceFile);
        }

        inputFileName = StringUtil.replace(inputFileName, new String[] {" "}, null, false);

        // For decoded input, the embedded name must resolve to a file directly inside the source
        // directory, because the decoded data is later written under that name. A name such as
        // 'sub/x.src' or '../x.src' fails this check and throws, with the name as the message.
        if (isBinHex && !isNameInDirectory(sourceDirectory, inputFileName)) {
            throw new SherlockFormatException(inputFileName);
        }

        StringBuffer updateColumns = new StringBuffer();
        SherlockLoader loader = new SherlockLoader(inputProperties);
        loader.load();
        // search/action is the only required property and must parse as a URL, because its host
        // goes into the host= line of the .conf.
        String queryURL = loader.getProperty("search/action");
        String host = null;
        String wrapperName = null;
        String updateURL = null;
        String updateAction = null;
        boolean modifKey = false;

        if (queryURL == null) {
            throw new SherlockFormatException(ResourceBundle.getCompoundMessage("SherlockMgr.PropertyNotFound",
                                                                                new Object[] {"search/action"})
                                              );
        }
 
        try {
            URL url = new URL(queryURL);
            host = url.getHost();
        }
        catch (MalformedURLException ex) {
            throw new SherlockFormatException(ResourceBundle.getCompoundMessage("SherlockMgr.InvalidURL",
                                                                                new Object[] {"search/action"})
                                              );
        }        
        
        // These three are optional. A missing update URL gives supportsUpdate=false, and the name
        // and description are used only for the locale description files.
        wrapperName = loader.getProperty("search/name");
        updateURL = loader.getProperty("search/update");
        description = loader.getProperty("search/description");
        
        int count = loader.getInterpretCount();

        boolean genericFound = false;            
        boolean scoreFound = false;
        boolean priceFound = false;
        boolean availFound = false;
        boolean nameFound = false;
        boolean emailFound = false;

        // Each interpret section from 1 to count is checked, and a column is appended the first
        // time any section defines its start key and never again, so the list order follows the
        // sections. For example, if interpret1 has only relevanceStart and interpret2 has
        // resultItemStart and dateStart, the buffer becomes result=score,title,body,date. A count
        // of 0 leaves it empty.
        for (int i=1; i<=count; i++) {
            String tag = "interpret" + i + '/';                          

            if (!genericFound) {
                if (loader.getProperty(tag + "resultItemStart") != null) {
                    appendResultItem("title,body", updateColumns);
                    genericFound = true;
                }
            }
            
            if (!scoreFound) {
                if (loader.getProperty(tag + "relevanceStart") != null) {
                    appendResultItem("score", updateColumns);
                    scoreFound = true;
                }
            }

            if (!priceFound) {
                if (loader.getProperty(tag + "priceStart") != null) {
                    appendResultItem("price", updateColumns);
                    priceFound = true;
                }
            }

            if (!availFound) {
                if (loader.getProperty(tag + "availStart") != null) {
                    appendResultItem("availability", updateColumns);
                    availFound = true;
                }
            }

            if (!modifKey) {
                if (loader.getProperty(tag + "dateStart") != null) {
                    appendResultItem("date", updateColumns);
                    modifKey = true;
                }
            }

            if (!nameFound) {
                if (loader.getProperty(tag + "nameStart") != null) {
                    appendResultItem("last_name", updateColumns);
                    nameFound = true;
                }
            }

            if (!emailFound) {
                if (loader.getProperty(tag + "emailStart") != null) {
                    appendResultItem("email", updateColumns);
                    emailFound = true;
                }
            }
        }

        // A date column also makes date the modification key; the leading newline puts it on its
        // own line after the result= line.
        if (modifKey)
            updateColumns.append("\nmodificationKey=(date)date");
        
        String updateString = updateColumns.toString();

        // The decoded data is written beside the source under its embedded name, and only then is
        // the .hqx deleted. This happens before the .conf is written, so a later failure leaves
        // the decoded file in place and the .hqx gone.
        if (isBinHex) {
            // write the data extracted from the binhex file
            FileOutputStream foutput = new FileOutputStream(sourceDirectory + '/' + inputFileName);
            foutput.write(output);
            foutput.close();

            // delete the binhex source file
            sourceFile.delete();
        }

        // derive the wrapper base name from the file name
        int extensionIndex = inputFileName.indexOf('.');
        // Everything before the first dot is the base name. For example, 'my.engine.src' gives
        // 'my', so the files become my.conf and my_<locale>.properties.
        String ext = (extensionIndex != -1) ? inputFileName.substring(0, extensionIndex) : inputFileName;
        String confName = ext + ".conf";
        
        // Must run before the .conf is written, because it fills in domainName and imageName from
        // the stored entry or the defaults, and imageName goes into the image= line.
        saveWrapperProperties(confName);

        // take the config file object
        File confFile = null;
        OutputStreamWriter wrapperOutput = null;
        
        confFile = new File(sourceDirectory + '/' + confName);
        
        // generate the config file
        
        try {
            // The .conf is written in ISO8859-1 and overwrites any existing file of the same name.
            wrapperOutput = new OutputStreamWriter(new FileOutputStream(confFile), "ISO8859-1");
        } catch (UnsupportedEncodingException ex) {
            // Should not happen
            throw new IOException(ex.getMessage());
        }

        wrapperOutput.write
            (
                        "#===========================================================================\n"
                      + "# a s k O n c e   b y   A c m e\n"
                      + "#\n"
                      + "# Send comments, questions or suggestions to support@acme.example\n"
                      + "#\n"
                      + "# Copyright (c) 1996-2002 Acme Inc. All Rights Reserved.\n"
                      + "#===========================================================================\n\n"                
                      + "bundle=core/Sherlock.jar\n"
                      + "\n"
                      + "query=title,body,full-text\n"
            );

        // The result= list and the optional modificationKey line are written only when at least
        // one interpret section defined a recognised start key.
        if (updateString.length() > 0)
            wrapperOutput.write(updateString + '\n');

        wrapperOutput.write
            (
                        "\nimage=" + imageName + '\n'
            );

        wrapperOutput.write
            (
                        "\nhost=" + host + '\n'
            );

        wrapperOutput.write
            (
                      "\nlocation=0,0\n"
            );

     
        if (updateURL == null) {
            wrapperOutput.write
                    (
                          "\nsupportsUpdate=false\n"
                    );
        }
        else {
            wrapperOutput.write
                    (
                              "\nsupportsUpdate=true\n" +
                              "updateURL=" + updateURL + '\n'
                    );
        }

        // sherlockSource names the plain source file, which for BinHex input is the file just
        // decoded.
        wrapperOutput.write
            (
                          "\nsherlockSource=" + inputFileName + '\n'
            );
            
        wrapperOutput.close();

        // One description file is written per supported locale. The Locale object and the locale
        // string at the same index are passed together, so the two arrays must stay aligned.
        for (int n=0; n<ResourceBundle.getSupportedLocaleObject().length; n++)
            writeLocaleDescription(sourceDirectory, ext, ResourceBundle.getSupportedLocaleObject()[n], ResourceBundle.getSupportedLocale()[n], description, wrapperName);

        return confFile;
    }

    /***
     * Tries to add a new wrapper to the domain (<CODE>domainName</CODE>) 
     * specified from command line. If <CODE>domainName</CODE> is a
     * new domain, then it will be added to the 'domains.conf' file.
     * If this is the case, the method will return <true>, otherwise, it
     * will return <false>.
     */

    public boolean addWrapperToDomain(String confname)
      throws FileNotFoundException, IOException, SecurityException
    {
        // Rewrites domains.conf through a temporary copy. Lines up to the calrevik.domains= line
        // are copied, and the domain is appended to that line if absent. Lines up to this domain's
        // calrevik.domain.<name>= line are then copied, the wrapper path is appended if absent,
        // and the rest is copied unchanged. Because copyUntil writes a matched line without its
        // newline, each branch ends that line itself after any appended token.
        boolean newDomain = false;
        // The conf name is cut at its first dot: 'my.conf' gives 'my', and so the path
        // core/sherlockBackends/my.
        String wrapperName = determineShortName(confname);
        String temp = null;

        openDomainFiles();

        String wrapperLine = "core/sherlockBackends/" + wrapperName;
        String domainsLine = copyUntil("calrevik.domains=", true, domainsReader, domainsWriter);
        
        if (domainsLine == null) {
            // first sherlock wrapper in domains.conf
            domainsWriter.write("calrevik.domains=" + domainName + '\n');
            domainsWriter.write("\ncalrevik.domain." + domainName + '=' + wrapperLine + '\n');
        }
        else {
            // sample: calrevik.domains=coreDomain,keysearchDomain,xertrangeDomain
            int index = indexOfToken(domainName, domainsLine);
            
            if (index == -1) {
                // add the new domain to the domains line
                domainsWriter.write(',' + domainName);
                newDomain = true;
            }
            domainsWriter.write(10); // conclude domains.conf line

            // check if wrapper is already in the domain, otherwise add it
            String subDomain = "calrevik.domain." + domainName + '=';
            // The reader resumes where the domains line left off, so the domain entry is found
            // only if it comes after the calrevik.domains= line in the file.
            temp = copyUntil(subDomain, true, domainsReader, domainsWriter);
            
            if (temp == null) {
                // no such domain
                domainsWriter.write(subDomain + wrapperLine + '\n');
            }
            else {
                // sample: calrevik.domain.keysearchDomain=core/knoxsearch
                int temp_index = indexOfToken(wrapperLine, temp);
                if (temp_index == -1) {
                    // wrapper not in domain
                    domainsWriter.write(',' + wrapperLine);
                }
                domainsWriter.write(10); // conclude domains.conf line
            }

            // copy the rest of the file
            copyUntil(null, true, domainsReader, domainsWriter);
        }
            
        // Both streams are closed before the swap so that all written data is flushed before the
        // temporary file replaces domains.conf.
        closeDomainFiles();
        replaceDomainFiles();

        return newDomain;
    }

    //
    // Private helper functions
    //

    private static void initResources()
    {
        // Loads the message bundle for the -l language or the platform default, then falls back to
        // the bundle's default locale. If that also fails the process exits with status 1, since
        // every later message depends on the bundle.
        Locale locale = null;
        
	if (languageCode == null)
	    locale = Locale.getDefault();
	else {
	    locale = new Locale(languageCode, "");
	}

        try {
            ResourceBundle.init(new ServerResourceManagerImpl(SherlockMgr.baseDir));
            ResourceBundle.loadBundle(locale.getLanguage());
        }
        catch (ConfigException ex) {
            System.out.println("Warning: could not load message file in default language:" + locale.getDisplayName() + " Using US english instead.\n");
            try {
                ResourceBundle.loadBundle(ResourceBundle.DEFAULT_LOCALE_OBJ.getLanguage());
            }
            catch (ConfigException ex2) {
                ex.printStackTrace();
                System.out.println("SherlockMgr has FAILED to init and load Server Bundles (Properties files). Maybe some English properties files do not exist. Please contact your Administrator.\nCaught:" + ex2);
                System.exit(1);
            }
        }
       
    }

    private File[] listBackendFiles()
      throws SecurityException
    {
        // Lists backend files in baseDir/../wrappers/core/sherlockBackends, with all .hqx files
        // first and then the .src files. The filter keeps its seen short names across both
        // listings, so a .src file whose part before the first dot matches an already listed .hqx
        // is left out; for example, my.src next to my.hqx.
        File backendDirFile = new File(baseDir + "/../wrappers/core/sherlockBackends/");
        File[] hqxList = null;
        File[] srcList = null;
        ExtensionFilter filter = new ExtensionFilter(".hqx");

        // list all .hqx files
        hqxList = backendDirFile.listFiles(filter);
               
        // list all .src files
        filter.setExtension(".src");
        srcList = backendDirFile.listFiles(filter);
        filter.clearSeen();

        // The result is the .hqx list followed by the .src list, and main processes the files in
        // that order.
        File[] backendList = new File[hqxList.length + srcList.length];

        for (int i=0; i<hqxList.length; i++)
            backendList[i] = hqxList[i];

        for (int i=hqxList.length; i<backendList.length; i++)
            backendList[i] = srcList[i - hqxList.length];

        return backendList;
    }

    private void saveWrapperProperties(String wrapperName)
      throws FileNotFoundException, IOException, SecurityException
    {
        // Keeps one entry per wrapper in SherlockProps.conf, keyed by the part of the conf name
        // before the first dot, such as my.domain and my.image. The stored values are read and
        // merged with the command-line ones by mergeDomainAndImage, and the file is rewritten only
        // when that reports a change.
        String propsFilePath = new StringBuilder().append(baseDir).append("/../wrappers/core/sherlockBackends/").append("SherlockProps.conf").toString();
        File propsFile = new File(propsFilePath);
        Properties storage = new Properties();
        String entry = determineShortName(wrapperName);
        String oldDomain = null;
        String oldImage = null;

        // With no properties file yet, both old values stay null, so the merge treats the wrapper
        // as new and applies the defaults.
        if (propsFile.exists()) {
            storage.load(new FileInputStream(propsFile));
            oldDomain = storage.getProperty(entry + ".domain");
            oldImage = storage.getProperty(entry + ".image");
        }

        boolean replace = mergeDomainAndImage(oldDomain, oldImage);

        if (replace) {
            FileOutputStream output = new FileOutputStream(propsFile);
            storage.setProperty(entry + ".domain", domainName);
            storage.setProperty(entry + ".image", imageName);
            storage.store
                (output, 
                      "===========================================================================\n"
                    + "# a s k O n c e   b y   A c m e\n"
                    + "#\n"
                    + "# Send comments, questions or suggestions to support@acme.example\n"
                    + "#\n"
                    + "# Properties for Sherlock wrappers.\n"
                    + "#\n"
                    + "# Copyright (c) 1996-2002 Acme Inc. All Rights Reserved.\n"
                    + "#===========================================================================\n"
                );

            // If the wrapper had a recorded domain, it is removed from that domain in
            // domains.conf, and main's later addWrapperToDomain call registers it under the
            // current domainName. This also runs when only the image changed; the wrapper is then
            // removed from and re-added to the same domain.
            if (oldDomain != null)
                unregisterWrapper(entry, oldDomain);
        }
    }

    private static boolean isNameInDirectory(String directory, String name)
      throws IOException
    {
        // Canonical paths resolve '.', '..' and symbolic links, so the check compares where the
        // name really lands rather than its text.
        File dir = new File(directory).getCanonicalFile();
        File target = new File(dir, name).getCanonicalFile();
        return dir.equals(target.getParentFile());
    }

    public static String determineShortName(String backendFile)
    {
        // Get the subpart of the name before the first dot
        int extensionIndex = backendFile.indexOf('.');
        // 'news.src' and 'news.hqx' both give 'news'; a name without a dot is returned whole.
        return (extensionIndex != -1) ? backendFile.substring(0, extensionIndex) : backendFile;
    }

    private boolean mergeDomainAndImage(String oldDomain, String oldImage)
    {
        // Fills in domainName and imageName for the current wrapper and reports whether the stored
        // entry must be written. A missing stored value counts as a change. A null command-line
        // value falls back to the stored value, or else to the defaults 'Sherlock' and 'sherlock'.
        // Example: stored domain News with -dom Sports keeps Sports and returns true. Stored News
        // with no -dom sets domainName to News and, if the image also matches, returns false.
        boolean modifiedWrapper = false;
        
        if (oldDomain == null) {
            modifiedWrapper = true;
            // no former domain recorded
            if (domainName == null)
                // no new domain specified
                domainName = "Sherlock";
        }
        else {
            if (domainName == null)
                domainName = oldDomain;
            else if (!oldDomain.equals(domainName))
                // two different domains, one will be unregistered
                modifiedWrapper = true;
        }
        
        if (oldImage == null) {
            modifiedWrapper = true;
            // no former image
            if (imageName == null)
                imageName = "sherlock";
        }
        else {
            if (imageName == null)
                imageName = oldImage;
            else if (!oldImage.equals(imageName))
                modifiedWrapper = true;
        }
            
        return modifiedWrapper;
    }

    private void openDomainFiles()
      throws FileNotFoundException, IOException, SecurityException
    {
        // The temporary file is created in the conf directory itself, so replaceDomainFiles can
        // swap it in by a rename within one directory. Both streams use ISO8859-1, so every byte
        // value round-trips through the String lines.
        confDir = new File(SherlockMgr.baseDir + "/conf");
        domainsFile = new File(new StringBuilder().append(confDir.getAbsolutePath()).append('/').append("domains.conf").toString());
        tempDomainsFile = File.createTempFile("domains", null, confDir);

        try {
            domainsReader = new BufferedReader(new InputStreamReader(new FileInputStream(domainsFile), "ISO8859-1"));
            domainsWriter = new OutputStreamWriter(new FileOutputStream(tempDomainsFile), "ISO8859-1");   
        } catch (UnsupportedEncodingException ex) {
            // Should not happen
            throw new IOException(ex.getMessage());
        }
    }
    
    private void closeDomainFiles()
      throws IOException
    {
        domainsReader.close();
        domainsWriter.close();
    }
    
    private void replaceDomainFiles()
     throws FileNotFoundException, IOException, SecurityException
    {
        // A fresh temporary name is reserved and its file deleted at once, leaving a free path to
        // use for the backup.
        File domainBackupFile = File.createTempFile("domains", null, confDir);
        String oldName = domainBackupFile.getAbsolutePath();
        domainBackupFile.delete();
        domainBackupFile = new File(oldName);
        File newDomainFile = new File(domainsFile.getAbsolutePath());
        boolean replaced = false;

        // domains.conf is first renamed to the backup, then the new copy is renamed into place and
        // the backup deleted. If the second rename fails, the backup is renamed back. On any
        // failure the temporary copy is deleted and an IOException is thrown, so callers never
        // carry on past a swap that did not happen.
        if (domainsFile.renameTo(domainBackupFile)) {
            if (tempDomainsFile.renameTo(newDomainFile)) {
                domainBackupFile.delete();
                replaced = true;
            }
            else {
                domainBackupFile.renameTo(newDomainFile);
            }
        }
        if (!replaced) {
            tempDomainsFile.delete();
            throw new IOException(ResourceBundle.getCompoundMessage("SherlockMgr.ImpossibleToModify", new Object[] {domainsFile.getAbsolutePath()}));
        }
    }

    private void unregisterWrapper(String wrapperName, String oldDomain)
      throws FileNotFoundException, IOException, SecurityException
    {
        // Uses two separate edit cycles. The first removes the wrapper path from the old domain's
        // line. Only if that leaves the line empty, in which case the line is dropped, does the
        // second cycle remove the domain from calrevik.domains=.
        openDomainFiles();
        boolean emptyDomain = removeValue("core/sherlockBackends/" + wrapperName, "calrevik.domain." + oldDomain + '=');
        closeDomainFiles();
        replaceDomainFiles();                
        
        if (emptyDomain) {
            openDomainFiles();
            removeValue(oldDomain, "calrevik.domains=");
            closeDomainFiles();
            replaceDomainFiles();
        }
    }

    private boolean removeValue(String value, String tag)
      throws IOException, SecurityException
    {
        boolean emptyDomain = false;
        // Copies lines up to the first line containing tag without writing that line, since it is
        // written back only after editing. If no such line exists, the whole file is copied and
        // false is returned.
        String newLine = copyUntil(tag, false, domainsReader, domainsWriter);
        
        if (newLine != null) {
            int index = indexOfToken(value, newLine);
            
            if (index != -1) {
                int end = index + value.length();
                int lineEnd = newLine.length();
                
                // drop the separating comma before or, for the first value, after it
                if (index > 0 && newLine.charAt(index - 1) == ',')
                    index--;
                else if (end < lineEnd)
                    end++;
                
                // Example with tag 'calrevik.domains=' (17 characters) and line
                // 'calrevik.domains=a,b'. Removing 'a' finds index 17; the '=' before it is not a
                // comma, so end moves past the following comma to 19, giving 'calrevik.domains=b'.
                // Removing 'b' finds index 19, and index moves back to the comma at 18, giving
                // 'calrevik.domains=a'.
                StringBuffer buffer = new StringBuffer(newLine.substring(0, index));
                if (end < lineEnd)
                    buffer.append(newLine.substring(end, lineEnd));
                newLine = buffer.toString();
            }
            
            // looks odd, but this represents the case where the line
            // contained only the tag
            if (newLine.length() == tag.length()) {
                emptyDomain = true;
            }
            else {
                domainsWriter.write(newLine + '\n');
            }
            
            // copy the rest of the file
            copyUntil(null, false, domainsReader, domainsWriter);
        }
        
        return emptyDomain;
    }

    /***
     * Appends <CODE>element</CODE> to the result list in
     * <CODE>buffer</CODE>, starting the list if it is empty.
     */
    
    private void appendResultItem(String element, StringBuffer buffer)
    {
        // The first call writes the 'result=' prefix, so the buffer must start empty for the list
        // to be well formed.
        if (buffer.length() > 0)
            buffer.append(',');
        else
            buffer.append("result=");
        buffer.append(element);
    }

    private void writeLocaleDescription(String confdir,
                                                  String wrapperName,
                                                  Locale javaLocale,
                                                  String locale,
                                                  String description,
                                                  String wrapper)
      throws IOException
    {
        // Writes <wrapperName>_<locale>.properties, such as my_fr.properties, holding one
        // description= line. Here wrapperName is the base file name and wrapper is the search/name
        // value.
        String descFileName = wrapperName + "_" + locale + ".properties";
        File descFile = new File(confdir + '/' + descFileName);
        OutputStreamWriter output = null;

        // We don't want to overwrite localized description files
        if ( descFile.exists() ) {
            return;
        }

        try {
            output = new OutputStreamWriter(new FileOutputStream(descFile), "ISO8859-1");
        } catch (UnsupportedEncodingException ex) {
            // Should not happen
            throw new IOException(ex.getMessage());
        }

        output.write
            (
                      "#===========================================================================\n"
                    + "# a s k O n c e   b y   A c m e\n"
                    + "#\n"
                    + "# Send comments, questions or suggestions to support@acme.example\n"
                    + "#\n"
	 	    + "# Copyright (c) 1996-2002 Acme Inc. All Rights Reserved.\n"
                    + "#===========================================================================\n"
            );

        StringBuffer buffer = new StringBuffer();


        buffer.append("\ndescription=");

        // The search/description text is used as is only when the locale is the same object as
        // Locale.ENGLISH and the description is non-empty. Every other case builds the line from
        // the SherlockMgr.WrapperName_<locale> and SherlockMgr.For_<locale> messages followed by
        // search/name, and drops the name part when search/name is missing.
        if (javaLocale == Locale.ENGLISH && description != null && !description.equals(""))
            buffer.append(description);
	else {
            String shortDesc = ResourceBundle.getMessage("SherlockMgr.WrapperName_" + locale);
            String desc = ResourceBundle.getMessage("SherlockMgr.For_" + locale);
  
            // If either message is empty, both are replaced by the _en pair, so the two parts
            // always come from the same language.
            if (shortDesc.equals("") || desc.equals("")) {
              // they will be defaulted to US english
              shortDesc = ResourceBundle.getMessage("SherlockMgr.WrapperName_en");
              desc = ResourceBundle.getMessage("SherlockMgr.For_en");
            }
            
            buffer.append(shortDesc);
	    if (wrapper != null)
                buffer.append(" " + desc + " ").append(wrapper);
	}
        buffer.append('\n');
        output.write(buffer.toString());    
        output.close();        
    }

    /**
     * Reads lines from <CODE>input</CODE> and copies them to 
     * <CODE>output</CODE> until <CODE>source</CODE>
     * is <CODE>String.indexOf()</CODE> of a line.
     * If the corresponding line is copied or not
     * will depend on the boolean <CODE>copyLastLine</CODE>.
     * If EOF is reached, the method will return null, otherwise
     * it will return the line that matches <CODE>source</CODE>
     */

    private String copyUntil(String source,
                             boolean copyLast,
                             BufferedReader input, 
                             OutputStreamWriter output)
      throws IOException
    {
        // Unmatched lines are written ending in '\n', whatever their original line ending. A
        // matched line copied because copyLast is true is written without one, leaving the caller
        // to append to it and end it. With source null nothing matches, so the rest of the input
        // is copied and null is returned.
        String line = input.readLine();
        while (line != null)
        {
            if (source != null && line.indexOf(source) != -1) {
                if (copyLast)
                    output.write(line);
                break;
            }

            output.write(line + '\n');
            line = input.readLine();
        }
        return line;
    }

    /**
     * Searches an element (<CODE>token</CODE>) inside a
     * comma separeted list (<CODE>list</CODE>).
     */

    private int indexOfToken(String token, String list)
    {
        // A match counts only when it is followed by a comma or the end of the list. Example:
        // 'core' in 'x=coreDomain,core' first hits index 2, which is followed by 'D', so the
        // search resumes at 6 and finds 13; that match ends the string and is returned. -1 means
        // no match.
        int index = list.indexOf(token);
        boolean found = false;
                
        while (index != -1 && !found) {
            int end = index + token.length();
            if (end == list.length() || list.charAt(end) == ',')
                found = true;
            else
                index = list.indexOf(token, end);
        }

        return index;
    }

    private static boolean parseArgs(String[] args)
    {
        // Flags may appear anywhere. -d, -l, -dom and -im consume the next argument and fail if it
        // is missing; -monitor and -f take none; the help words and -monitor are matched ignoring
        // case. Other arguments are positional: the first sets sourceName, the second
        // backendFileName, and a third makes parsing fail. Example: '-d /srv mgr my.hqx -dom News'
        // sets baseDir, sourceName 'mgr', backendFileName 'my.hqx' and domainName, and returns
        // true.
        int errorPos = 0;
        for(int i = 0; i < args.length; i++) {
            if(args[i].equalsIgnoreCase("--help") ||
               args[i].equalsIgnoreCase("-help") ||
               args[i].equalsIgnoreCase("help")) {
                return false;
            }
            else if (args[i].equalsIgnoreCase("-monitor")) {
                monitorMode = true;
            }
            else if(args[i].equals("-d")) {
                if (i+1 >= args.length)
                    return false;
                baseDir = args[i+1];
                i++;
            }
            else if(args[i].equals("-l")) {
                if (i+1 >= args.length)
                    return false;
                languageCode = args[i+1];
                i++;
            }
            else if(args[i].equals("-f")) {
                useFileDirectly = true;
            }
            else if(args[i].equals("-dom")) {
                if (i+1 >= args.length)
                    return false;
                domainName = args[i+1];
                i++;
            }
            else if(args[i].equals("-im")) {
                if (i+1 >= args.length)
                    return false;
                imageName = args[i+1];
                i++;
            }
            else {  
                switch (errorPos) {
                case 0:
                    sourceName = args[i];
                    break;
                case 1:
                    backendFileName = args[i];
                    break;
                default:
                    return false;                
                }
                errorPos++;
            }
        }

        // sourceName and baseDir are required in both modes; the backend file name is required
        // only outside monitor mode.
        if (monitorMode)
            return (sourceName != null && baseDir != null);
        else
            return (sourceName != null && backendFileName != null &&  baseDir != null);
    }
}

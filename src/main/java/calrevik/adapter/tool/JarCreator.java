package calrevik.adapter.tool;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

import calrevik.util.BinaryPrintStream;
import calrevik.util.BundleFileFilter;
import calrevik.util.ConfigException;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;

/**
 * The JarCreator is a simple JAR creator (like "jar -cvf ...") with a few additions:
 * <ul>
 *  <li> it uses the calrevik.util.ResourceBundle to retrieve correctly localized messages</li>
 *  <li> when no files are given, it collects the files of the bundle directory
 *  through a BundleFileFilter</li>
 *  <li> it provides a simple command line interface</li>
 * </ul>
 * <p>See the main() of this class to understand how it works.
 * </p>
 */
public class JarCreator
{
    private static String usageName     = "aOBundle";
    private static String sourceDir     = null;
    private static String destDir       = null;
    private static String jarName       = null;
    private static File   jarFile       = null;
    private static File[] inputFiles    = null;
    private static String localeName    = null;

    private static String errorMessage = null;

    private JarOutputStream jarStream   = null;
    private StringBuffer    _errorBuf    = null;

    /**
     * This is the main() method of JarCreator, which must be called to run it.
     * <p>Use it carefully, as it uses System.exit() and so can exit the java
     * interpreter that called it.
     * </p>
     * @param args the command line arguments to parse
     */
    public static void main(String[] args)
    {
        boolean good = parseArgs(args);
        JarCreator creator = null;

        if (GlobalConfig.isRunningOnNT())
            calrevik.util.BinaryPrintStream.patchConsole("Cp850");
        initResources();

        if (!good)
        {
            printUsage();
            System.exit(1);
        }

        try
        {
            System.out.println( ResourceBundle.getCompoundMessage("JarCreator.Creating", new Object[]{jarName}) );
            creator = new JarCreator(jarFile);
            addAllFiles(creator);
            creator.close();
            System.out.println( ResourceBundle.getMessage("JarCreator.Complete") );
        }
        catch(Exception e)
        {
            StringBuffer errBuf = new StringBuffer();
            if (errorMessage == null && (creator == null || creator.getErrorMsg() == null))
                errBuf.append( ResourceBundle.getCompoundMessage("JarCreator.Error",
                               new Object[]{(e.getMessage() == null) ? e.getClass().toString() : e.getMessage()}) );
            else if (errorMessage == null && creator != null && creator.getErrorMsg() != null)
                errBuf.append(creator.getErrorMsg());
            else
                errBuf.append(errorMessage);

            errBuf.append( '\n'+ResourceBundle.getMessage("JarCreator.ErrorOccured") );
            System.out.println( errBuf.toString() );
            System.exit(1);
        }
        System.exit(0);
    }

    // usageName -s sourceDir -d destdir [-l locale] jarName file1 file2 file3
    // sourceDir, destDir and jarName are mandatory
    private static boolean parseArgs(String[] args)
    {
        ArrayList inputs = new ArrayList(10);
        int i = 0;

        // scan args: the first argument is reserved for usageName (used only in the message)
        if (args.length >= 1)
            usageName = args[0];

        for (i = 1; i < args.length; i++)
        {
		// system arguments
            if (args[i].equals("-help"))
            {
                return false;
            }
            else if (args[i].equals("-s"))
            {
                if (i+1 >= args.length)
				return false;
                sourceDir = args[i+1];
                i++;
            }
            else if (args[i].equals("-d"))
            {
                if (i+1 >= args.length)
				return false;
                destDir = args[i+1];
                i++;
            }
		// special aOBundle arguments
            else if (args[i].equals("-l"))
            {
                if (i+1 >= args.length)
				return false;
                localeName = args[i+1];
                i++;
            }
            else if (jarName == null)
            {
                jarName = args[i];
                if (jarName.endsWith(".jar"))
				jarName = jarName.substring(0, jarName.length()-4);
			}
		// list of files
            else
            {
                inputs.add(new File(args[i]));
            }
        }

        // check mandatory arguments
        if (sourceDir != null && destDir != null && jarName != null)
            ;
        else
            return false;

        jarName = replaceSeparator(jarName, File.separatorChar);
        prepareOutput();
        inputFiles = new File[inputs.size()];
        i = 0;
        for (Iterator k = inputs.iterator(); k.hasNext(); i++)
            inputFiles[i] = (File)k.next();

        return true;
    }

    private static void prepareOutput()
    {
        int lastSep = jarName.lastIndexOf(File.separatorChar);

        if (lastSep != -1)
        {
            new File(destDir + File.separatorChar + jarName.substring(0, lastSep)).mkdirs();
        }

        jarFile = new File(destDir + File.separatorChar +jarName+".jar");
    }

    private static void printUsage()
    {
	   System.out.println( ResourceBundle.getCompoundMessage("JarCreator.Usage", new Object[]{usageName}) );
    }

    private static void initResources()
    {
        Locale locale = null;

        if (localeName == null)
        {
            locale = Locale.getDefault();
        }
        else
        {
            locale = new Locale(localeName, "");
        }

        try
        {
		// messages are loaded from the docs directory next to the destination directory, or from the class path without one
		ResourceBundle.init(destDir == null ? new ServerResourceManagerImpl() : new ServerResourceManagerImpl(destDir+"/../docs"));
            ResourceBundle.loadBundle(locale.getLanguage());
        }
        catch (ConfigException e)
        {
            System.out.println("Warning: could not load message file in default language:" +
                               locale.getLanguage() + " Using US english instead.\n");
            try
            {
                ResourceBundle.loadBundle(ResourceBundle.DEFAULT_LOCALE_OBJ.getLanguage());
            }
            catch (ConfigException ee)
            {
                ee.printStackTrace();
                System.out.println("JarCreator has FAILED to init and load Server Bundles (Properties files). " +
                                   "Maybe some English properties files do not exist. " +
                                   "Please contact your Administrator.\nCaught:" + ee);
                System.exit(1);
            }
        }
    }


    private static void addAllFiles(JarCreator creator)
    throws FileNotFoundException, IOException, ZipException
    {
        String srcBundleDirPath  = null;
        String bundleName =  jarName;
        String pathInJar       = "custom" + File.separatorChar + jarName;

        // if input files were not given, add all the necessary files to the jar
        if (inputFiles.length == 0)
        {
            srcBundleDirPath   = sourceDir + File.separatorChar + pathInJar;
        ArrayList inputs = new ArrayList(20);

        collectFiles(new File(srcBundleDirPath), new BundleFileFilter(bundleName), inputs );

        inputFiles = new File[inputs.size()];
        int i = 0;
        for (Iterator k = inputs.iterator(); k.hasNext(); i++)
            inputFiles[i] = (File)k.next();
        inputs.clear();
    }

        String slashedDir = replaceSeparator(pathInJar, File.separatorChar);
        for (int i= 0; i < inputFiles.length; i++)
        {
            System.out.println( "  "+ResourceBundle.getCompoundMessage("JarCreator.Adding", new Object[]{inputFiles[i].getPath()}) );
            String dir = slashedDir;
            String parentDir = inputFiles[i].getParent();

            // dir is a subdirectory of slashedDir: take it and add the rest of the path
            if (parentDir != null)
            {
                int index = parentDir.lastIndexOf(slashedDir);
                int jar   = index + slashedDir.length();

                if (index != -1 && jar < parentDir.length())
                {
                    dir = slashedDir + parentDir.substring(jar, parentDir.length());
                }
            }

            creator.addFile(inputFiles[i], dir);
        }
    }


    private static void collectFiles(File dir, FileFilter filter, ArrayList fileList)
    throws FileNotFoundException
    {
        File[] list = dir.listFiles(filter);
        if (list == null)
        {
            errorMessage = ResourceBundle.getCompoundMessage("JarCreator.ListFiles.NotDirectory", new Object[]{dir});
            throw new FileNotFoundException(errorMessage);
        }

        for (int i = 0; i < list.length; i++)
        if (list[i].isDirectory())
            collectFiles(list[i], filter, fileList);
        else
            fileList.add(list[i]);
    }



    /**
     * Instantiates a new JarCreator for the jar file passed as argument.
     * @param file the jar file to create
     * @exception IOException if the jar file cannot be created, a human readable error can be found
     *            with getErrorMsg()
     */
    public JarCreator(File file)
    throws IOException
    {
        FileOutputStream jarOut = null;
        _errorBuf = new StringBuffer();
        try
        {
            jarOut = new FileOutputStream(file);
            jarStream = new JarOutputStream(jarOut);
        }
        catch(IOException ioE)
        {
            _errorBuf.append( ResourceBundle.getCompoundMessage("JarCreator.Jar.IO", new Object[]{file}) );
            if (ioE.getMessage() != null)
                _errorBuf.append(" ("+ioE.getMessage()+')');
            throw ioE;
        }
    }


    /**
     * Adds a new file to the jar.
     * @param file the file to add, as a Java handle.
     * @param dir the directory inside which the file will be added
     * @exception FileNotFoundException if the file could not be found
     * @exception IOException if an IOException happens during the operation
     * @exception ZipException if any knd of zip error happens during the operation
     */
    public void addFile(File file, String dir)
    throws FileNotFoundException, IOException, ZipException
    {
        FileInputStream fileIn = null;
        byte[] buf = null;
        JarEntry entry = null;
        int nbread;

        dir = replaceSeparator(dir, '/');
        try
        {
            fileIn = new FileInputStream (file);
            buf    = new byte[1000];
            entry  = new JarEntry(dir+'/'+file.getName());
            jarStream.putNextEntry(entry);
            nbread = fileIn.read(buf);
            while (nbread != -1)
            {
                jarStream.write(buf, 0, nbread);
                nbread = fileIn.read(buf);
            }
        }
        catch(IOException e)
        {
            if (e instanceof FileNotFoundException)
                _errorBuf.append( ResourceBundle.getCompoundMessage("JarCreator.Add.FileNotFound", new Object[]{file}) );
            else if (e instanceof ZipException)
                _errorBuf.append( ResourceBundle.getCompoundMessage("JarCreator.Add.Zip", new Object[]{file}) );
            else
                _errorBuf.append( ResourceBundle.getCompoundMessage("JarCreator.Add.IO", new Object[]{file}) );
            if (e.getMessage() != null)
                _errorBuf.append(" ("+e.getMessage()+')');
            throw e;
        }
        finally
        {
            if (fileIn != null)
            {
                try
                {
                    fileIn.close();
                }
                catch(IOException ignored) {}
            }
        }
    }


    /**
     * Terminates the JarCreator and close the Jar file.
     * <br>WARNING: this method must be called once the JarCreator is no longer used.
     * @exception IOException if an IOException happens during the operation
     * @exception ZipException if any knd of zip error happens during the operation
     */
    public void close()
    throws IOException, ZipException
    {
        try
        {
            jarStream.close();
            jarStream = null;
        }
        catch(IOException ioE)
        {
            if (ioE instanceof ZipException)
                _errorBuf.append(ResourceBundle.getMessage("JarCreator.Close.Zip"));
            else
                _errorBuf.append(ResourceBundle.getMessage("JarCreator.Close.IO"));
            if (ioE.getMessage() != null)
                _errorBuf.append(" ("+ioE.getMessage()+')');
            throw ioE;
        }
    }

    /**
     * Retrieves the error message buffer after the call of a method that threw an exception.
     * @return the message that may be dumped as an error message. if there was no error,
     * null is returned.
     */
    public String getErrorMsg()
    {
        if (_errorBuf.length() == 0)
            return null;
        else
            return _errorBuf.toString();
    }

    // Turns anysort file separators in String to char "repl"
    private static String replaceSeparator(String path, char repl)
    {
        if ('/' != repl)
            path = path.replace('/', repl);

        if ('\\' != repl)
            path = path.replace('\\', repl);

        return path;
    }
}

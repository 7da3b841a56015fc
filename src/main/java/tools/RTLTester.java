/*
 * Parses an RTL report file given on the command line and, if an output file is named, renders a
 * report from it and writes it there. main first loads the English resource bundle, then reads the
 * options, and requires both -d and -f before doing any work. It then builds the server
 * configuration and log, parses the file into a Node2 tree held in the static rtlTree, and prints
 * the tree if -dump was given. With -o it builds a query for the named domain and attaches sample
 * results from getResultSet. It then builds an RTLTester from the tree's parts and writes the
 * report text to the file.
 */
package tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.DataUtility;
import calrevik.data.DomainConfig;
import calrevik.data.EditableQuery;
import calrevik.data.EditableResult;
import calrevik.server.TrimmerLog;
import calrevik.util.ConfigException;
import calrevik.util.ReportWriter;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;
import calrevik.util.ServerResourceManagerImpl;
import calrevik.util.report.Node2;
import calrevik.util.report.ReportParser;
import calrevik.util.report.ReportTree;

public class RTLTester extends ReportWriter
{

    /**
     * Root of the parsed RTL tree, set once in main and passed to the constructor as the trigger
     * node.
     */
    private static Node2 rtlTree = null;
    String path_ = ".";
    private static EditableQuery currentQuery = null;

    /**
     * creates a report writer for the given RTL tree parts
     */
    public RTLTester(Node2 trigger, Node2 refiner, Node2 grabber,
            Node2 picker, String locale)
    {
        // The embedded object servlet URL comes from a system property, so it is null when that
        // property is not set; the host name and port are fixed values.
        super(trigger, refiner, grabber, picker, locale,
                System.getProperty("calrevik.server.embeddedObjectServletUrl"),
                "reporthost.example", 2828);
    } // constructor

    /**
     * prints the expected usage
     */
    private static void printUsage()
    {
        // Usage text is split between System.err and System.out, and the method ends the JVM with
        // status 1, so nothing after a call to it runs.
        System.err
                .println("usage: RTLTester -d domain -f filename [-o outputFile] [-s query string] [-a attribute] [-q pattern] [-dump]");
        System.err.println("domain    : the domain of your wrapper");
        System.err.println("filename  : the rtl file to parse");
        System.err
                .println("outputFile: If you want to generate a report, give here");
        System.out
                .println("            the name of the file that you want to generate. ");
        System.out
                .println("-dump     : choose this option if you want to see the rtl tree.");
        System.exit(1);
    } // printUsage

    /**
     * the main method
     */
    public static void main(String[] args)
    {

        String filename = null;
        String path = ".";
        boolean logIt = false;
        String querystring = null;
        // These two defaults only matter when -s is absent; they form the single constraint added
        // to the query.
        String querystringKey = "full-text";
        String querystringValue = "No query defined";
        String domainName = null;
        String outputFileName = null;
        boolean dumpTree = false;

        // The resource bundle must be loaded before the server configuration and report classes
        // are used; if loading fails, the tool exits with status 1.
        try
        {
            ResourceBundle.init(new ServerResourceManagerImpl());
            ResourceBundle.loadBundle("en");
        } // try
        catch (ConfigException e)
        {
            e.printStackTrace();
            System.out
                    .println("RTLTester has FAILED to init and load Server Bundles (Properties files). Caught:"
                            + e);
            System.exit(1);
        } // catch

        // handle input parameters
        int i = 0;
        // Each option that takes a value checks that one more argument exists and pre-increments i
        // to read it, so the i++ at the end of the loop moves past that value. For "-d web -f
        // a.rtl", i goes 0 to 1 for the domain, then 2 to 3 for the file, and the loop ends at 4.
        // A repeated option overwrites the earlier value, and any unknown argument prints the
        // usage and exits.
        while (i < args.length)
        {
            if (args[i].equals("-d"))
            {
                if (i + 1 < args.length)
                {
                    domainName = args[++i];
                } // if
                else
                {
                    System.err
                            .println("-d option requires wrapper domain to be given");
                    System.exit(1);
                } // else
            } // if
            else if (args[i].equals("-f"))
            {
                if (i + 1 < args.length)
                {
                    filename = args[++i];
                } // if
                else
                {
                    System.err
                            .println("-f option requires filename to be given");
                    System.exit(1);
                } // else
            } // else if
            else if (args[i].equals("-dump"))
            {
                dumpTree = true;
            } // else if
            else if (args[i].equals("-o"))
            {
                if (i + 1 < args.length)
                {
                    outputFileName = args[++i];
                } // if
                else
                {
                    System.err.println("-o option requires output file");
                    System.exit(1);
                } // else
            } // else if
            else if (args[i].equals("-p"))
            {
                if (i + 1 < args.length)
                {
                    path = args[++i];
                } // if
                else
                {
                    System.err.println("-p option requires path to be given");
                    System.exit(1);
                } // else
            } // else if
            else if (args[i].equals("-s"))
            {
                if (i + 1 < args.length)
                {
                    querystring = args[++i];
                } // if
                else
                {
                    System.err
                            .println("-s option requires query string to be given");
                    System.exit(1);
                } // else
            } // else if
            else if (args[i].equals("-a"))
            {
                if (i + 1 < args.length)
                {
                    querystringKey = args[++i];
                } // if
                else
                {
                    System.err
                            .println("-a option requires attribute to be given");
                    System.exit(1);
                } // else
            } // else if
            else if (args[i].equals("-q"))
            {
                if (i + 1 < args.length)
                {
                    querystringValue = args[++i];
                } // if
                else
                {
                    System.err.println("-q option requires pattern to be given");
                    System.exit(1);
                } // else
            } // else if
            else
            {
                printUsage();
                System.exit(1);
            } // else
            i++;
        } // while

        // Both missing-option messages are printed before the usage, so the user sees every
        // required option that is absent.
        if (domainName == null || filename == null)
        {
            if (domainName == null)
            {
                System.out.println("RTLTester requires -d domain to be given");
            } // if (domainName == null)
            if (filename == null)
            {
                System.out.println("RTLTester requires -f filename to be given");
            } // if (filename == null)
            printUsage();
        } // if (domainName == null || filename == null)
        else
        {
            FileInputStream rtlInputStream = null;

            try
            {
                // The configuration is read from the -p path, or "." by default; an exception here
                // is only printed, and parsing is still attempted.
                new ServerConfig(path, false, true);

                if (filename == null)
                {
                    filename = ServerConfig.getRoot() + "/conf/" + domainName
                            + ".rtl";
                } // if

                // logIt is never set by any option, so a TrimmerLog is created on every run.
                if (logIt == false)
                {
                    new TrimmerLog();
                } // if

            } // try
            catch (Exception e)
            {
                System.err.println(e);
                e.printStackTrace();
            } // catch

            try
            {
                // A missing or unreadable file throws here and ends up in the catch below, which
                // reports that no report could be generated.
                rtlInputStream = new FileInputStream(filename);
                System.out.println("\n--- Starting the rtl file ---");
                rtlTree = ( new ReportParser(rtlInputStream) ).createTree();
                System.out.println("...\n" + "--- Parsing finished successfuly ---"
                        + "\n\n");

                if (dumpTree == true)
                {
                    System.out.println("\n" + "\n" + "The generated RTL tree is:"
                            + "\n" + "-----");
                    // Dumping starts at an empty indent prefix, so the root node is printed
                    // without leading text.
                    rtlTree.dump("");
                    System.out.println("-----");
                }

                if (outputFileName != null)
                {
                    // The domain is looked up by the -d name in the configuration returned by
                    // DomainConfig.getConfig(0L); an unknown name fails inside this try and is
                    // reported by the catch below.
                    EditableQuery q = DataFactory
                            .createQuery(-1L, "test", DomainConfig.getConfig(0L)
                            .getDomain(domainName));

                    // Without -s, the query gets one constraint built from the -a key and the -q
                    // value, which default to "full-text" and "No query defined". With -s, the
                    // whole string is parsed into q, and -a and -q are ignored.
                    if (querystring == null)
                    {
                        q.addConstraint(DataFactory.createConstraint(
                                querystringKey, 1,
                                querystringValue));
                    } // if
                    else
                    {
                        DataUtility.buildQueryFromString(q, querystring);
                    } // else

                    // Refiner, grabber, picker and locale are all taken from the same parsed tree,
                    // so one RTL file defines the whole report.
                    RTLTester rtl = new RTLTester(rtlTree,
                            ReportTree.getRefiner(rtlTree), ReportTree.getGrabber(rtlTree),
                            ReportTree.getPicker(rtlTree), ReportTree.getLocale(rtlTree));

                    // qid is the count handed to getResultSet, so every generated report holds
                    // exactly five sample results, titled title0 through title4.
                    int qid = 5;
                    Vector results = null;
                    results = getResultSet(qid);

                    q.addResults(results);
                    rtl.buildReport(q, true, "title", false);
                    String report = rtl.getReport();

                    FileOutputStream fos = new FileOutputStream(outputFileName);
                    // getBytes uses the platform default charset, so the bytes in the file depend
                    // on the machine that runs the tool.
                    fos.write(report.getBytes());
                    fos.close();

                } // if
            } // try
            catch (Exception e)
            {
                System.out
                        .println("RTLTester: unable to generate report, caught: "
                                + e);
                e.printStackTrace();
            } // catch
        } // else
    } // main

    /*
     * builds a set of sample results for a test report
     */
    public static Vector getResultSet(int numResults) throws DataException
    {
        // Every result shares this MIME type; only the loop index varies between results.
        String mimeType = "computer/Netscape";
        Vector results = new Vector();

        // Each pass adds one result with six attributes; the index i appears in the title, body
        // and URL, while site, date and size are the same for all. For numResults 2, the titles
        // are title0 and title1 and the URLs end in test_0 and test_1. A count of zero or less
        // returns an empty Vector.
        for (int i = 0; i < numResults; i++)
        {
            EditableResult result = DataFactory.createResult(mimeType);
            result.addAttribute(DataFactory.createAttribute("title", "title" + i));
            result
                    .addAttribute(DataFactory
                            .createAttribute(
                                    "body",
                                    "Sample body for result_"
                                            + i
                                            + ". askOnce is web-based meta-search software that provides secure access to multiple internal and external knowledge sources (e.g., DocuShare or other corporate repositories, databases, web sites) to simplify and improve search, retrieval and manipulation of information. "));
            result.addAttribute(DataFactory.createAttribute(DataConstants.SITE_ATTRIBUTE_LABEL,
                    "www.vendor.example"));
            result.addAttribute(DataFactory.createAttribute(
                            DataConstants.URL_ATTRIBUTE_LABEL,
                            "http://www.vendor.example/askonce/test_"
                                    + i));
            result.addAttribute(DataFactory.createAttribute("date", "1999-11-15"));
            result.addAttribute(DataFactory.createAttribute("size", "29"));
            results.addElement(result);
        } // for

        return results;
    } // getResultSet
} // class RTLTester

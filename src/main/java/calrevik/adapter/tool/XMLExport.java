/*
 * Runs one query through a WrapperRunner and exports the returned results as a UTF-8 XML document,
 * to standard output or to a file. The constructor parses the command-line flags into fields and
 * throws before any search when a flag is unknown, a value is missing, or -n or -q is absent.
 * execute() initializes the runner with the backend name and path, then runs the search. It writes
 * a results element holding one result element per Result. If the search throws, the last results
 * the runner kept are still written, and the exception is rethrown after the writer is closed.
 */
package calrevik.adapter.tool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import calrevik.data.Attribute;
import calrevik.data.Result;
import calrevik.util.StringUtil;

/**
 * Wrapper tool designed to render query results to a XML file.
 *
 */
public class XMLExport {

    /**
     * Required; set by -n and passed as the first argument to runner.init.
     */
    private String backendName = null;
    private String query = null;
    private String outputFile = null;
    /**
     * Default path, used unless -p replaces it; passed as the second argument to runner.init.
     */
    private String askOncePath = "www/docs";
    /**
     * Every write method uses this writer, so execute must assign it before writeResults runs.
     */
    private Writer writer;

    /**
     * Runs the wrapper.
     * 
     * @param arguments the command line arguments
     */
    public static void main(String arguments[]) throws Exception {
        new XMLExport(arguments).execute();
    }

    /**
     * Flags match case-insensitively, and each value flag takes the next token by pre-incrementing
     * i. For example, ["-n", "hr", "-q", "x"] reads "hr" at i=0, skips to i=2 and reads "x". Any
     * token that is not one of the four flags throws.
     */
    public XMLExport(String p[]) throws Exception {
        for (int i = 0; i < p.length; i++) {
            if (p[i].equalsIgnoreCase("-n")) {
                if (i + 1 < p.length) {
                    backendName = p[++i];
                } else {
                    failMissingFlagValue("-n");
                }
            } else if (p[i].equalsIgnoreCase("-f")) {
                if (i + 1 < p.length) {
                    outputFile = p[++i];
                } else {
                    failMissingFlagValue("-f");
                }
            } else if (p[i].equalsIgnoreCase("-q")) {
                if (i + 1 < p.length) {
                    query = p[++i];
                } else {
                    failMissingFlagValue("-q");
                }
            } else if (p[i].equalsIgnoreCase("-p")) {
                if (i + 1 < p.length) {
                    askOncePath = p[++i];
                } else {
                    failMissingFlagValue("-p");
                }
            } else {
                rejectUnrecognized(p[i]);
            }
        }
        // The required checks run after the loop, so the flags may come in any order.
        if (backendName == null) {
            failMissingRequired("-n");
        }
        if (query == null) {
            failMissingRequired("-q");
        }
    }

    private void rejectUnrecognized(String flag) throws Exception {
        throw new Exception ("Unrecognized parameter " + flag + ". Usage: XMLExport -q query -n backend [-p askOncePath]");
    }

    private void failMissingRequired(String flag) throws Exception {
        throw new Exception ("Missing required parameter " + flag + ". Usage: XMLExport -q query -n backend [-p askOncePath]");
    }

    private void failMissingFlagValue(String flag) throws Exception {
        throw new Exception ("Missing parameter for flag " + flag);
    }

    public void execute() throws Exception {
        final WrapperRunner runner;

        // Set before the runner is created and initialized, so code that reads this property
        // during those steps sees "yes".
        System.setProperty("calrevik.wrapper.trace", "yes");
        runner = new WrapperRunner();
        runner.setSilent(false);
        runner.setLoadTrace(true);
        runner.init(backendName, askOncePath);

        System.out.println("proxySet=" + System.getProperty("calrevik.proxySet"));

        Vector results = null;
        Exception failure = null;


        // A failed search does not abort the export. The partial results are written, and the
        // exception is kept and rethrown later.
        try {
            //searches
            results = runner.search(query);
        } catch(Exception e) {
            //failed
            // let's dump the results so far
            results = runner.getLastSearchResults();

            failure = e;         
        }

        // UTF-8 here matches the encoding named in the XML declaration written by writeHeader.
        writer = new OutputStreamWriter(System.out, "UTF-8");

        if (outputFile != null) {
            writer = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8");
        }

        writeResults(results);

        // Closing flushes the buffered writer, and it happens before any held failure is rethrown,
        // so partial output is not lost.
        writer.close();

        // Rethrows the search failure only after the output is complete.
        if (failure != null) {
            throw failure;
        }

    }

    /**
     * Writes the header, then each Result in vector order, then the footer. A null vector yields
     * an empty results element.
     */
    private void writeResults(Vector r) throws IOException {
        // first, header
        writeHeader();

        // iterate on results
        if (r != null) {
            for (int i = 0; i < r.size(); i++) {
                Result curResult = (Result) r.elementAt(i);
                writeResult(curResult);
            }
        }

        writeFooter();
    }

    // write a calrevik result to XML
    private void writeResult(Result r) throws IOException {
        Attribute a;
        String name, value;

        writer.write("  <result>\n");

        // iterate on attributes
        for (Enumeration e = r.getAttributes(); e.hasMoreElements(); ) {
            a = (Attribute) e.nextElement();

            // The attribute name becomes the element name as it is; only the value is escaped.
            name = a.getName();
            // escape ampersands and angle brackets in the value
            value = StringUtil.replace(StringUtil.convertISOString(a.getValue()), new String[]{"&", "<", ">"}, new String[] {"&amp;", "&lt;", "&gt;"}, true);

            // After escaping, a value such as "a<b" is written as <name>a&lt;b</name>.
            writer.write("    <" + name + ">" + value + "</" + name + ">\n");
        }

        writer.write("  </result>\n");
    }

    // xml footer	
    private void writeFooter() throws IOException {
        writer.write("</results>\n");
    }

    // xml header
    private void writeHeader() throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writer.write("<results>\n");
    }
}

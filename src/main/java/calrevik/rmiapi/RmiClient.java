/*
 * Command-line client that runs one search against a server over RMI and then prints or saves the
 * hits. run loads two configuration files into the system properties, looks up the remote API on
 * localhost at the configured registry port and binding name, and logs in. It then passes a
 * QueryListener to search, which sends the query and blocks until the listener reports completion.
 * The collected results go to stdout or a file. Optionally, each result's embedded object is then
 * fetched through its own EmbeddedReceiver, one at a time, and saved under a folder. Both listener
 * classes hand completion from their callback methods to the main thread with wait/notifyAll on
 * themselves.
 */
package calrevik.rmiapi;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.File;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import calrevik.client.QueryControl;
import calrevik.data.Attribute;
import calrevik.data.Constraint;
import calrevik.data.DataException;
import calrevik.data.DataUtility;
import calrevik.data.Domain;
import calrevik.data.EditableQuery;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.Result;
import calrevik.data.CalrevikEvent;
import calrevik.util.FormatTable;

public class RmiClient
{
    /**
     * Expects five arguments: the server home folder, the domain path, the query text, the output
     * target, and an embedded-files folder or "no". Any exception is printed, and the process
     * still exits with status 0.
     */
    public static void main(final String[] array) {
        try {
            // printUsage exits the JVM, so run is never reached with fewer than five arguments.
            if (array.length < 5) {
                printUsage();
            }
            run(array[0], array[1], array[2], array[3], array[4]);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.exit(0);
    }
    
    private static void printUsage() {
        System.out.println("Usage: ....");
        System.out.println("5 parameters are madatory:");
        System.out.println("1: xtrimhome the path where FS2 server is located");
        System.out.println("2: source ex: 'Web' or 'general/Google'");
        System.out.println("3: query ex: {full-text, CONTAINS, 'toto'}");
        System.out.println("4: output can be 'stdout' to display as stdout or file:path/output.txt to record all results in that file");
        System.out.println("5: embeddedPath valuecan be: no to no embedded record or a path to a folder where to add embedded files");
        System.out.println("sample: C:\\Calrevik\\Main\\www\\docsgeneral/Google{full-text, CONTAINS, 'toto'} stdout no");
        System.exit(0);
    }
    
    private static void writeText(final String fileName, final String text, final boolean append) throws IOException {
        // This overload always encodes with windows-1252.
        writeText(fileName, text, "windows-1252", append);
    }
    
    private static void writeText(final String fileName, final String text, final String encoding, final boolean append) throws IOException {
        // With append false an existing file is truncated; with append true the text is added at
        // its end.
        final FileOutputStream out = new FileOutputStream(fileName, append);
        final Writer writer = new OutputStreamWriter(out, encoding);
        writer.write(text);
        writer.close();
        out.close();
    }
    
    private static void run(final String calrevikHome, final String domainPath, final String queryText, final String output, final String embeddedPath) throws NotBoundException, IOException, LoginException, DataException, RmiConfigurationException, InterruptedException, URISyntaxException {
        // Both paths are built from the home folder. A missing file throws FileNotFoundException
        // before any connection is attempted.
        final FileInputStream in = new FileInputStream(calrevikHome + "/www/docs/conf/noDatabase.conf");
        final FileInputStream in2 = new FileInputStream(calrevikHome + "/www/docs/conf/server.conf");
        // Existing system properties act as defaults. Keys in server.conf override the same keys
        // from noDatabase.conf because server.conf is loaded second.
        final Properties p = new Properties(System.getProperties());
        p.load(in);
        p.load(in2);
        // Installing the merged set globally is what lets the getProperty calls below see the
        // configuration values.
        System.setProperties(p);
        final String userName = System.getProperty("calrevik.user.NoDatabaseMode.userName", "guest");
        final String password = System.getProperty("calrevik.user.NoDatabaseMode.password", "askonce");
        final URI uri = new URI("rmi", null, "localhost", Integer.parseInt(System.getProperty("calrevik.server.rmi.registryPort", "2992")), "/" + System.getProperty("calrevik.server.rmi.bindingName", "calrevik.RmiApi"), null, null);
        final RmiApi rmiApi = (RmiApi)Naming.lookup(uri.toString());
        final RmiSession session = rmiApi.login(userName, password, "RmiClient", false);
        final QueryListener queryListener = new QueryListener(output);
        search(rmiApi, session, queryListener, domainPath, queryText);
        // Runs only after search has returned, that is after queryCompleted arrived, so the result
        // list is no longer being filled.
        queryListener.displayResults();
        // Any value other than "no", in any letter case, is treated as a folder path.
        if (!embeddedPath.equalsIgnoreCase("no")) {
            saveEmbedded(rmiApi, session, queryListener, embeddedPath);
        }
    }
    
    private static void search(final RmiApi rmiApi, final RmiSession session, final QueryListener queryListener, final String domainPath, final String queryText) throws RemoteException, DataException, RmiApiException, RmiConfigurationException, InterruptedException {
        final Domain domain = rmiApi.getDomainHierarchy().getDomain(domainPath);
        final EditableQuery query = QueryFactory.createQuery(session.getId(), 2L);
        query.setDomain(domain);
        // Constraints are parsed from the command-line text form, such as {full-text, CONTAINS,
        // 'toto'}, and are added to the query in list order.
        final List constaintsFromString = DataUtility.getConstaintsFromString(queryText);
        for (int i = 0; i < constaintsFromString.size(); ++i) {
            query.addConstraint((Constraint)constaintsFromString.get(i));
        }
        // The listener is wrapped in a proxy for the server to call back. waitCompletion then
        // blocks this thread until queryCompleted sets the flag.
        rmiApi.search(query, new RmiResultReceiverProxy(queryListener), true, session);
        queryListener.waitCompletion();
    }
    
    private static void saveEmbedded(final RmiApi rmiApi, final RmiSession session, final QueryListener queryListener, final String directory) throws RemoteException, RmiConfigurationException, DataException, RmiApiException, InterruptedException, UnsupportedEncodingException {
        final String string = "\nembedded files located under folder: " + directory;
        System.out.println(string + "/");
        // Results are handled strictly one after another. Each one gets a fresh receiver, and the
        // next request is sent only after the current receiver signals done.
        for (int i = 0; i < queryListener.getResultSize(); ++i) {
            final EmbeddedReceiver embeddedReceiver = new EmbeddedReceiver(directory);
            rmiApi.getEmbeddedObject(queryListener.getResultAt(i).getAttribute("URL").getEmbeddedObjectReference(), new RmiEmbeddedObjReceiverProxy(embeddedReceiver), session);
            embeddedReceiver.waitTransmission();
            final String title = queryListener.getResultAt(i).getAttribute("title").getValue();
            final String baseName;
            // Indexes below 10 get a leading zero: index 3 gives Result_03_<title> and index 12
            // gives Result_12_<title>.
            if (i < 10) {
                baseName = "Result_0" + i + "_" + title;
            }
            else {
                baseName = "Result_" + i + "_" + title;
            }
            // replace characters that are not allowed in file names
            final String substitute = substitute(substitute(substitute(substitute(substitute(substitute(substitute(substitute(substitute(substitute(substitute(substitute(substitute(baseName, "\\"), "/"), "<"), ">"), ":"), ";"), "="), "|"), "?"), "*"), "\""), "\n"), "\r");
            FormatTable.build();
            final HashMap formatMap = FormatTable.getTable();
            final Attribute attribute = queryListener.getResultAt(i).getAttribute("format");
            String fileName = substitute;
            // An extension is appended only when the result has a format attribute, that value
            // appears among the table's values, and getExtension returns non-null. Otherwise the
            // file has no extension.
            if (attribute != null) {
                final String value = attribute.getValue();
                if (formatMap.containsValue(value)) {
                    final String extension = FormatTable.getExtension(value);
                    if (extension != null) {
                        fileName = substitute + "." + extension;
                    }
                }
            }
            // If no transmission ever started, the receiver has no buffer and nothing is written
            // for this result.
            embeddedReceiver.writeEmbeddedFile(fileName);
        }
    }
    
    private static String substitute(final String text, final String character) {
        return text.replace(character, "_");
    }
    
    /**
     * Receives one embedded object. initObjectTransmission hands out this object as the target
     * OutputStream, so incoming bytes pile up in memory until close marks the transfer as
     * finished.
     */
    static class EmbeddedReceiver extends OutputStream implements LocalEmbeddedObjReceiver
    {
        private String directory;
        /**
         * Stays null until a transmission starts; writeEmbeddedFile checks for that.
         */
        private ByteArrayOutputStream data;
        /**
         * Read and set only under this object's monitor, and set only by close.
         */
        private boolean done;
        
        public EmbeddedReceiver(final String directory) {
            this.data = null;
            this.done = false;
            this.directory = directory;
        }
        
        @Override
        public OutputStream initObjectTransmission(EmbeddedObjectReference eor, String filename, int size, Attribute attributes[]) throws RemoteException {
            // A new buffer is created per transmission, so bytes from any earlier transmission on
            // this receiver are discarded.
            this.data = new ByteArrayOutputStream();
            return this;
        }
        
        @Override
        public void retrievalError(final EmbeddedObjectReference embeddedObjectReference, final int errorCode) throws RemoteException {
            // Closing on error still wakes waitTransmission, so the save loop does not block
            // forever on a failed retrieval.
            this.close();
        }
        
        public synchronized void waitTransmission() throws InterruptedException, UnsupportedEncodingException {
            // The loop guards against spurious wakeups and returns at once if close has already
            // run.
            while (!this.done) {
                this.wait();
            }
        }
        
        public void writeEmbeddedFile(final String fileName) {
            if (this.data == null) {
                return;
            }
            try {
                // The folder and file name are joined with a forward slash.
                final FileOutputStream file = new FileOutputStream(this.directory + "/" + fileName);
                this.data.writeTo(file);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
        @Override
        public void write(final int n) throws IOException {
            // Every byte goes into the buffer. The inherited array write methods of OutputStream
            // also end up here, one byte at a time.
            this.data.write(n);
        }
        
        /**
         * Marks the end of transfer for both normal completion and retrievalError. The buffered
         * data is kept for writeEmbeddedFile.
         */
        @Override
        public synchronized void close() {
            this.done = true;
            this.notifyAll();
        }
    }
    
    /**
     * Collects search results and the completion state. Its callbacks are synchronized on the same
     * monitor that waitCompletion waits on.
     */
    static class QueryListener implements LocalResultReceiver
    {
        private String outputTarget;
        private boolean completed;
        private List<Result> results;
        
        public QueryListener(final String outputTarget) {
            this.completed = false;
            this.results = new ArrayList<Result>(5);
            this.outputTarget = outputTarget;
        }
        
        public synchronized void resultsReceived(final RmiSession rmiSession, final long queryId, final String s, final Result[] received) throws RemoteException {
            // Batches are appended in arrival order, so result indexes follow the order in which
            // the server delivered them.
            this.results.addAll(Arrays.asList(received));
        }
        
        public synchronized void eventReceived(final RmiSession rmiSession, final long queryId, final CalrevikEvent calrevikEvent) throws RemoteException {
        }
        
        public synchronized void queryCompleted(final RmiSession rmiSession, final long queryId) throws RemoteException {
            // The flag is set before notifyAll, so a waiter that wakes sees it true and leaves its
            // loop.
            this.completed = true;
            this.notifyAll();
        }
        
        public synchronized void queryRestored(final RmiSession rmiSession, final QueryControl queryControl) throws RemoteException {
        }
        
        public synchronized void waitCompletion() throws InterruptedException {
            while (!this.completed) {
                this.wait();
            }
        }
        
        /**
         * Accepted targets: stdout (any case) prints lines; file:<path> overwrites a file;
         * fileAppend:<path> appends to one; fileAppendSum:<path> appends only a count line. Any
         * other value produces no output at all.
         */
        public void displayResults() throws IOException {
            boolean toStdout = false;
            File file = null;
            final StringBuffer sb = new StringBuffer(1);
            boolean append = false;
            boolean summaryOnly = false;
            if (this.outputTarget.equalsIgnoreCase("stdout")) {
                toStdout = true;
            }
            if (this.outputTarget.startsWith("file:")) {
                // The offsets 5, 11 and 14 are the lengths of the three prefixes, so
                // file:out/r.txt yields out/r.txt.
                final String substring = this.outputTarget.substring(5, this.outputTarget.length());
                System.out.println("\noutput file located under: " + substring);
                file = new File(substring);
            }
            if (this.outputTarget.startsWith("fileAppend:")) {
                append = true;
                file = new File(this.outputTarget.substring(11, this.outputTarget.length()));
            }
            // fileAppendSum: does not also match fileAppend:, because their eleventh characters
            // differ. As a result, at most one of these branches sets the file.
            if (this.outputTarget.startsWith("fileAppendSum:")) {
                append = true;
                summaryOnly = true;
                file = new File(this.outputTarget.substring(14, this.outputTarget.length()));
            }
            if (!summaryOnly) {
                if (this.results.size() == 0) {
                    if (toStdout) {
                        System.out.println("0 results.");
                    }
                    else if (file != null) {
                        sb.append("0 results.").append("\n");
                    }
                }
                for (int i = 0; i < this.results.size(); ++i) {
                    final Result result = this.results.get(i);
                    final String header = "Result " + i + ":  ____________________________________________________";
                    if (toStdout) {
                        System.out.println(header);
                    }
                    else if (file != null) {
                        sb.append(header).append("\n");
                    }
                    final Enumeration attributes = result.getAttributes();
                    while (attributes.hasMoreElements()) {
                        final Attribute attribute = (Attribute)attributes.nextElement();
                        // Each attribute is shown as __[name=value].
                        final String line = "__[" + attribute.getName() + "=" + attribute.getValue() + "]";
                        if (toStdout) {
                            System.out.println(line);
                        }
                        else {
                            if (file == null) {
                                continue;
                            }
                            sb.append(line).append("\n");
                        }
                    }
                }
            }
            else {
                // For example, 7 results produce the line "summary: found 7 result(s).".
                sb.append("summary: found " + this.results.size() + " result(s).").append("\n");
            }
            if (file != null) {
                // All text is collected first and written in a single call, using windows-1252.
                writeText(file.toString(), sb.toString(), append);
            }
        }
        
        public Result getResultAt(final int index) {
            // Indexes follow arrival order. An out-of-range index throws
            // IndexOutOfBoundsException.
            return this.results.get(index);
        }
        
        public int getResultSize() {
            return this.results.size();
        }
    }
}

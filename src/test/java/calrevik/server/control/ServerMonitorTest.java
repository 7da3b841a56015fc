/*
 * Starts one search server for the whole class on a test tree, with a local SMTP server and a
 * scheduled query of alice's, then drives it over RMI through the registry name calrevik.RmiApi as
 * a client would. What the console prints during the start is captured into startOutput. A
 * background thread waits in awaitShutdown, so the server stays up while the tests run. Tests run
 * in name order, so the one beginning with z, which stops the server through tools.ServerStopper,
 * comes last; stop() shuts the monitor down itself only if that thread is still alive. Results and
 * restored queries come back to Receiver, a local receiver wrapped in RmiResultReceiverProxy.
 */
package calrevik.server.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import calrevik.client.QueryControl;
import calrevik.client.QueryControlImpl;
import calrevik.data.AccountSettings;
import calrevik.data.CalrevikEvent;
import calrevik.data.Constraint;
import calrevik.data.DataUtility;
import calrevik.data.EditableQuery;
import calrevik.data.QueryImpl;
import calrevik.data.Result;
import calrevik.data.ScheduledQueryProperty;
import calrevik.rmiapi.InvalidRmiSessionException;
import calrevik.rmiapi.LocalResultReceiver;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.QueryFactory;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiResultReceiverProxy;
import calrevik.rmiapi.RmiSession;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;
import calrevik.util.ServerResourceManagerImpl;

/**
 * The server as ServerStartUp -nogui builds it (ServerMonitor in console mode) on a made-up install tree (accounts
 * alice and bob, the test wrapper demo/Echo in the domain Demo, a licence of a key made here, a local SMTP server),
 * used over RMI as a client uses it; one start shared by the checks, stopped at the end by tools.ServerStopper.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerMonitorTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static GreenMail smtp;
    static TestServer tree;
    static ServerMonitor monitor;
    /**
     * The thread blocked in awaitShutdown; it ends when the server stops, which the last test and
     * stop() both look for.
     */
    static Thread running;
    static String startOutput;
    static RmiApi api;

    @BeforeClass
    public static void start() throws Exception {
        smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        tree = new TestServer(tmp.getRoot(), smtp.getSmtp().getPort());
        // a scheduled query of alice's on the tree's domains, due since yesterday, its report to alice@127.0.0.1
        new ServerConfig(tree.docs.getPath());
        QueryControlImpl scheduled = new QueryControlImpl(null, 1L, null);
        scheduled.setName("daily gamma");
        scheduled.setDomain("Demo");
        scheduled.addConstraint("fulltext", "CONTAINS", "gamma");
        ScheduledQueryProperty schedule = new ScheduledQueryProperty();
        schedule.setScheduled(true);
        schedule.setNotification(true);
        schedule.setFrom("calrevik@127.0.0.1");
        schedule.setEmails(new String[] {"alice@127.0.0.1"});
        // The last update is 24 hours back, so the schedule is already due when the server starts
        // and its report can arrive while the other tests run.
        schedule.setUpdateDate(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        scheduled.setScheduledQueryProp(schedule);
        // Accounts are given as name and password pairs (alice/alice-pw, bob/bob-pw); the
        // scheduled query is created together with them.
        tree.createAccounts(new String[] {"alice", "alice-pw", "bob", "bob-pw"}, new QueryControlImpl[] {scheduled});
        ResourceBundle.init(new ServerResourceManagerImpl(tree.docs.getPath()));
        ResourceBundle.loadBundle("en");
        // System.out is swapped only while the monitor is built and is restored in finally, so
        // even a failed start leaves the console in place.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            monitor = new ServerMonitor(ServerMonitor.CONSOLE_MODE, tree.docs.getPath());
        } finally {
            System.setOut(out);
        }
        startOutput = captured.toString();
        // awaitShutdown blocks, so it runs on its own thread while this thread goes on to look up
        // the API.
        running = new Thread() {
            public void run() {
                monitor.awaitShutdown();
            }
        };
        running.start();
        // The lookup comes after the monitor is built, when the registry on tree.registryPort
        // holds the bound API.
        api = (RmiApi) Naming.lookup("rmi://127.0.0.1:" + tree.registryPort + "/calrevik.RmiApi");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The shutdown is skipped when the last test has already stopped the server; join then
        // waits at most 10 seconds.
        if (running.isAlive())
            monitor.shutdown();
        running.join(10000);
        smtp.stop();
        TestServer.forgetSettings();
    }

    @Test
    public void consoleStartPrintsWelcomeLicenceAndContact() {
        assertTrue(startOutput, startOutput.indexOf("Calrevik search server") != -1);
        assertTrue(startOutput, startOutput.indexOf("Licence: test, customer test customer") != -1);
        // The contact line names the web port, 2828 on this tree.
        assertTrue(startOutput, startOutput.indexOf("Web client at http://127.0.0.1:2828/") != -1);
    }

    @Test
    public void clientSearchesReceivesResultsAndStopsASearch() throws Exception {
        RmiSession session = api.login("alice", "alice-pw", "test", false);
        // The count is taken after login, so only the two searches below can change it.
        int failures = monitor.getFailureCount();
        Receiver receiver = new Receiver();
        api.search(query(session, 10, "alpha"), new RmiResultReceiverProxy(receiver), false, session);
        receiver.awaitCompletion();
        // the status window counts as errors the searches that fail (the wrapper refuses the login), not the others
        assertEquals(failures, monitor.getFailureCount());
        Receiver refused = new Receiver();
        // The search for "login" is the one that fails: it raises the failure count by exactly
        // one, while the alpha search left it unchanged.
        api.search(query(session, 12, "login"), new RmiResultReceiverProxy(refused), false, session);
        refused.awaitCompletion();
        assertEquals(failures + 1, monitor.getFailureCount());
        // The alpha search brought three results, the first titled "alpha 1".
        assertEquals(3, receiver.results.size());
        assertEquals("alpha 1", ((Result) receiver.results.elementAt(0)).getAttribute("title").getValue());
        // the client stops its search; a query of another client's is not its own to stop
        EditableQuery second = query(session, 11, "beta");
        api.search(second, new RmiResultReceiverProxy(new Receiver()), false, session);
        // The uid is built from this session's id and index 11, so this session owns it and may
        // stop it.
        api.stopSearch(second.getUid(), session);
        try {
            // Index 11 under the session id + 1 gives a uid this session never created; for
            // example, session 5 asks to stop query (6, 11). The server answers with "Not owner of
            // query".
            api.stopSearch(QueryImpl.generateId(session.getId() + 1, 11), session);
            fail("stopped another client's query");
        } catch (RmiApiException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Not owner of query") != -1);
        }
        api.logout(session);
    }

    @Test
    public void scheduledQueryRunsInItsTimeRangeAndItsReportIsMailed() throws Exception {
        MimeMessage report = null;
        // The mailbox is polled up to 50 times, 200 ms apart (about 10 seconds), for a mail whose
        // subject names the query.
        for (int i = 0; i < 50 && report == null; i++) {
            MimeMessage[] mails = smtp.getReceivedMessages();
            for (int j = 0; j < mails.length; j++)
                if (mails[j].getSubject() != null && mails[j].getSubject().indexOf("daily gamma") != -1)
                    report = mails[j];
            if (report == null)
                Thread.sleep(200);
        }
        assertTrue("no report mailed", report != null);
        assertEquals("alice@127.0.0.1", report.getAllRecipients()[0].toString());
        // The body lists the results by title, for example "gamma 3".
        assertTrue(GreenMailUtil.getBody(report), GreenMailUtil.getBody(report).indexOf("gamma 3") != -1);
        // the link of a result is its embedded object's: the reference (back end demo/Echo, token "gamma 1") in
        // URL-safe base64, then the encoded URL
        assertTrue(GreenMailUtil.getBody(report), GreenMailUtil.getBody(report).indexOf("<a href=\"http://127.0.0.1:2828/get/"
                + "AAlkZW1vL0VjaG8AAAAHZ2FtbWEgMQ==/http%3A%2F%2F127.0.0.1%2Fgamma%2F1\">gamma 1</a>") != -1);
    }

    @Test
    public void storedQueryIsSavedListedLoadedAndDeleted() throws Exception {
        RmiSession session = api.login("bob", "bob-pw", "test", false);
        // The uid is built from bob's session id and index 20, so the stored query is created by
        // this session.
        QueryControlImpl control = new QueryControlImpl(null, QueryImpl.generateId(session.getId(), 20), null);
        control.setName("delta watch");
        control.setDomain("Demo");
        control.addConstraint("fulltext", "CONTAINS", "delta");
        api.saveStoredQuery(control, session);
        // The uid is read back from the control after saving; the list checks, the load and the
        // delete below all use it.
        long uid = control.getQuery().getUid();
        assertTrue(Arrays.toString(api.listStoredQueryIds(session)), contains(api.listStoredQueryIds(session), uid));
        // The info map is keyed by boxed uid, hence the Long key.
        assertTrue(api.listStoredQueryInfos(session).containsKey(new Long(uid)));
        Receiver receiver = new Receiver();
        // Loading does not search: the query reaches the receiver once, through queryRestored.
        api.loadStoredQuery(uid, new RmiResultReceiverProxy(receiver), session);
        assertEquals(1, receiver.restored.size());
        assertEquals("delta watch", ((QueryControl) receiver.restored.elementAt(0)).getName());
        api.deleteStoredQuery(uid, session);
        assertFalse(contains(api.listStoredQueryIds(session), uid));
        api.logout(session);
    }

    @Test
    public void accountSettingsPasswordAndRefusedLogins() throws Exception {
        RmiSession session = api.login("bob", "bob-pw", "test", false);
        AccountSettings settings = api.getAccountSettings(session);
        // A custom property is saved here and read back after the password change, to show that
        // settings survive it.
        settings.setProp("signature", "Bob Example");
        api.setAccountSettings(settings, session);
        api.changeAccountPassword("bob-pw", "bob-new", session);
        api.logout(session);
        // the old password is refused as a bad credential (reason 1), the new one logs in
        try {
            api.login("bob", "bob-pw", "test", false);
            fail("old password accepted");
        } catch (LoginException e) {
            assertEquals(1, e.getReasonId());
        }
        session = api.login("bob", "bob-new", "test", false);
        assertEquals("Bob Example", api.getAccountSettings(session).getProp("signature"));
        // The password is put back to bob-pw because storedQueryIsSavedListedLoadedAndDeleted,
        // which runs later in name order, logs in with it.
        api.changeAccountPassword("bob-new", "bob-pw", session);
        // a session once logged out (as the session timeout does) is refused
        api.logout(session);
        try {
            api.getAccountSettings(session);
            fail("ended session accepted");
        } catch (InvalidRmiSessionException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("timeout object or invalid reference") != -1);
        }
    }

    @Test
    public void perfRecorderWritesTheCounters() throws Exception {
        // onConnect, given the local address and web port, starts recording; the file appears as
        // records.txt under the tree root.
        PerfRecorder recorder = new PerfRecorder(monitor);
        recorder.onConnect("127.0.0.1", 2828);
        File records = new File(tmp.getRoot(), "records.txt");
        // Waits up to 30 × 100 ms for the file to exist and hold data.
        for (int i = 0; i < 30 && (!records.exists() || records.length() == 0); i++)
            Thread.sleep(100);
        recorder.onShutdown();
        String text = new String(Files.readAllBytes(records.toPath()), "UTF-8");
        // The first line must have 9 tab-separated fields, that is 8 tabs.
        assertEquals(text, 9, text.split("\n")[0].split("\t").length);
    }

    @Test
    public void zServerWaitAnswersThenServerStopperStopsTheServer() throws Exception {
        // Exit code 0 from ServerWait: the server answered within 10 seconds.
        assertEquals(0, tool("tools.ServerWait", "-maxtime", "10", "-server"));
        assertEquals(0, tool("tools.ServerStopper"));
        running.join(10000);
        assertFalse("server still running", running.isAlive());
        // After the stop, ServerWait given one second finds nothing answering and exits with 1.
        assertEquals(1, tool("tools.ServerWait", "-maxtime", "1", "-server"));
    }

    /** Runs a tool behind the test launcher in a JVM of its own, on this tree; its exit code. */
    private static int tool(String mainClass, String... args) throws Exception {
        // Each tool runs in a fresh JVM on the test class path, started through
        // calrevik.TestLaunch and pointed at this tree's docs.
        Vector command = new Vector(Arrays.asList(new String[] {System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "calrevik.TestLaunch", mainClass, "-d", tree.docs.getPath()}));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read before waitFor and echoed to the console, so a failing tool's
        // messages appear in the test log.
        String output = TestServer.read(p.getInputStream());
        int code = p.waitFor();
        System.out.println(output);
        return code;
    }

    private static EditableQuery query(RmiSession session, long index, String value) throws Exception {
        // The uid comes from the session id and the index; each query in this class uses its own
        // index (10, 11, 12), so their uids differ.
        EditableQuery query = QueryFactory.createQuery(session.getId(), index);
        query.setDomain(api.getDomainHierarchy().getDomain("Demo"));
        // A constraint in string form, {field,operator,'value'}, for example
        // {fulltext,contains,'alpha'}; the first parsed constraint is added.
        query.addConstraint((Constraint) DataUtility.getConstaintsFromString("{fulltext,contains,'" + value + "'}").get(0));
        return query;
    }

    private static boolean contains(long[] ids, long id) {
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == id)
                return true;
        return false;
    }

    /** A client's result receiver. */
    static class Receiver implements LocalResultReceiver {
        /**
         * Results may arrive on RMI threads, so the methods that change these Vectors and the flag
         * are synchronized on the receiver.
         */
        Vector results = new Vector();
        Vector restored = new Vector();
        /**
         * Guarded by the receiver's monitor: queryCompleted sets it and awaitCompletion waits for
         * it.
         */
        boolean completed;

        public synchronized void resultsReceived(RmiSession session, long queryId, String backend, Result[] res) {
            results.addAll(Arrays.asList(res));
        }

        public void eventReceived(RmiSession session, long queryId, CalrevikEvent event) {
        }

        public synchronized void queryCompleted(RmiSession session, long queryId) {
            completed = true;
            notifyAll();
        }

        public synchronized void queryRestored(RmiSession session, QueryControl control) {
            restored.addElement(control);
        }

        synchronized void awaitCompletion() throws InterruptedException {
            // Waits up to 100 times 100 ms (about 10 seconds); notifyAll wakes it early, and the
            // loop checks the flag again after each wake.
            for (int i = 0; i < 100 && !completed; i++)
                wait(100);
            assertTrue("query completed", completed);
        }
    }
}

package calrevik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import calrevik.TestLaunch;
import calrevik.adapter.tool.LicensedRun;
import calrevik.adapter.tool.WrapperToolsTest;
import calrevik.data.Constraint;
import calrevik.data.DataFactory;
import calrevik.data.EditableQuery;
import calrevik.data.Result;
import calrevik.rmiapi.LoginException;
import calrevik.server.security.CryptoKeys;
import calrevik.server.security.TestLicence;
import calrevik.util.ConfigRoot;

/**
 * The client jobs against a running server: one server, started as the README says (through the test launcher,
 * behind a licence made here, in a child JVM) on a copy of the install tree whose domain Demo holds two back-ends
 * of a test wrapper (demo/Echo and demo/Other, each answering a search with three results named after the searched
 * value), with the account demo/demo, a free registry port on 127.0.0.1 and GreenMail for SMTP.
 */
public class RunningServerTest {
    /**
     * One folder for the whole class: the install tree copy, the key, the logs and the example.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String CP;
    private static File home, docs, keyFile, clientConf;
    private static int port;
    private static GreenMail mail;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        home = tmp.getRoot();
        // The class path is made absolute because every child process runs in home, where relative
        // entries would point elsewhere.
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        CP = "";
        for (int i = 0; i < path.length; i++)
            CP += (i == 0 ? "" : File.pathSeparator) + new File(path[i]).getAbsolutePath();
        // The tree is copied so the conf edits below never touch the project's own files.
        copyAll(new File("www"), new File(home, "www"));
        new File(home, "lib/wrapper").mkdirs();
        docs = new File(home, "www/docs");
        // Port 0 lets the system pick a free port; the socket is closed so the server can bind it.
        port = freePort();
        int smtp = freePort();
        append(new File(docs, "conf/server.conf"), "calrevik.server.rmi.registryPort=" + port + "\n");
        // Demo holds Web, and Web holds the two packed back-ends.
        append(new File(docs, "conf/domains.conf"), "calrevik.domains=Demo\ncalrevik.domain.Demo=Web\ncalrevik.domain.Web=demo/Echo,demo/Other\n");
        TestLicence licence = new TestLicence();
        licence.write(TestLicence.defaultLines(), new File(docs, "conf/" + ConfigRoot.DEFAULT_LICENSE_FILE));
        keyFile = new File(home, "test.key");
        // Every child launched through TestLaunch gets this key file through calrevik.testKeyFile.
        append(keyFile, licence.getKeyString());
        // Both wrappers are packed into www/wrappers before the server starts.
        pack("Echo", licence);
        pack("Other", licence);
        StringBuffer out = new StringBuffer();
        // Answers the editor's two prompts in turn: "yes" to confirm, then "demo" as the password.
        int code = launch(new String[] {"tools.TextAccountEditor", "-d", docs.getPath(), "-initialize", "-create", "demo"},
                new String[] {"Type yes", "yes", "Enter the password", "demo"}, out);
        assertEquals(out.toString(), 0, code);
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        // The server's output goes to server.log, which the start check prints if the server never
        // comes up.
        server = new ProcessBuilder(java("-Dmail.smtp.port=" + smtp, "-Djava.rmi.server.hostname=127.0.0.1",
                "-Dcalrevik.testKeyFile=" + keyFile, TestLaunch.class.getName(), "calrevik.server.control.ServerStartUp",
                "-nogui", "-d", docs.getPath())).directory(home).redirectErrorStream(true)
                .redirectOutput(new File(home, "server.log")).start();
        // Polls the registry up to 300 times, 100 ms apart (about 30 s), and gives up at once if
        // the process has ended.
        for (int i = 0; i < 300; i++) {
            try {
                LocateRegistry.getRegistry("127.0.0.1", port).lookup("calrevik.RmiApi");
                break;
            } catch (Exception e) {
                if (!server.isAlive() || i == 299)
                    fail("the server did not start: " + new String(Files.readAllBytes(new File(home, "server.log").toPath())));
                Thread.sleep(100);
            }
        }
        // RMI objects exported by the client in this JVM are also reached through 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        clientConf = new File(home, "client.properties");
        append(clientConf, "calrevik.client.host=127.0.0.1\ncalrevik.client.port=" + port
                + "\ncalrevik.client.serverPath=calrevik.RmiApi\ncalrevik.client.domain=Demo\n"
                + "calrevik.client.defaultLogin=demo\ncalrevik.client.defaultPassword=demo\n");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null)
            server.destroy();
        if (mail != null)
            mail.stop();
    }

    @Test
    public void loginAndSearchTwoBackends() throws Exception {
        BasicClient client = login("demo");
        Vector results;
        try {
            SingleQueryManager single = client.getSingleQueryManager();
            EditableQuery q = single.createQuery();
            q.setDomain(single.getDomain2("Web"));
            q.addConstraint(DataFactory.createConstraint("full-text", Constraint.CONTAINS, "java"));
            results = new Vector(single.search(q, 60));
        } finally {
            client.logout2();
        }
        assertEquals(6, results.size());
        // Sorted by title, the six results pair up as "java 1", "java 1", "java 2"…, so i / 2 + 1
        // gives 1, 1, 2, 2, 3, 3.
        new ResultSortedByAttrib("title").sort(results);
        String backends = "";
        for (int i = 0; i < results.size(); i++) {
            Result r = (Result) results.elementAt(i);
            assertEquals("java " + (i / 2 + 1), r.getAttribute("title").getValue());
            // Each name gets a leading space, so the splits below match whole names.
            backends += " " + r.getBackendName();
        }
        // A limit of -1 keeps trailing empty pieces, so a name at the very end still counts:
        // pieces minus one is the number of matches.
        assertEquals(3, backends.split(" demo/Echo", -1).length - 1);
        assertEquals(3, backends.split(" demo/Other", -1).length - 1);
    }

    @Test
    public void readmeExampleRuns() throws Exception {
        String readme = new String(Files.readAllBytes(new File("README.md").toPath()), "UTF-8");
        // Adding 8 skips "```java\n" (3 + 4 + 1 characters) in the first java block after the
        // client library heading.
        int start = readme.indexOf("```java\n", readme.indexOf("## The client library")) + 8;
        File src = new File(home, "example/ClientExample.java");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), readme.substring(start, readme.indexOf("```", start)).getBytes("UTF-8"));
        // Without -d the class file lands beside the source, in the example folder.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", CP, src.getPath()));
        String[] command = java("-Djava.rmi.server.hostname=127.0.0.1", "ClientExample", clientConf.getPath());
        // command[2] is the class path set by java(); the example's folder is added to it.
        command[2] += File.pathSeparator + src.getParent();
        File log = new File(home, "example.log");
        Process example = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = example.waitFor(120, TimeUnit.SECONDS); // the example ends its JVM
        example.destroy();
        String printed = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(printed, ended && example.exitValue() == 0);
        assertTrue(printed, printed.indexOf("login refused (1): ") != -1);
        assertTrue(printed, printed.indexOf("demo/Echo: java 1\ndemo/Other: java 1\n") != -1
                || printed.indexOf("demo/Other: java 1\ndemo/Echo: java 1\n") != -1);
        assertEquals(printed, 6, printed.split("clustered: coffee").length - 1);
        assertTrue(printed, printed.indexOf("\n6 results\n") != -1);
        assertTrue(printed, printed.indexOf("Unexpected value") == -1); // client.conf has the cluster settings
        assertTrue(printed, printed.indexOf("Ready for your queries.") != -1); // the Clerk's messages have their text
        assertTrue(printed, printed.indexOf("Clerk: ended") != -1); // and it logged out before the exit
    }

    @Test
    public void storedQueryIsListedLoadedAndDeletedAndThePasswordChanges() throws Exception {
        BasicClient client = login("demo");
        QuerySetManager set = client.getQuerySetManager();
        long uid;
        try {
            set.initialize(false, false, false, false);
            set.createQuery();
            set.setDomainsByName(new String[] {"Web"});
            set.addConstraint("full-text", "CONTAINS", "tea");
            set.search2();
            // Drains every result so the search has ended before the query is named and saved.
            for (Enumeration e = set.getAllResults(60000); e.hasMoreElements(); e.nextElement());
            uid = set.getQueryUid();
            set.setQueryName(uid, "tea");
            set.saveQuery();
            // The next login must use demo2. The second session sets demo back so the other tests
            // can log in with demo.
            client.changePassword("demo", "demo2");
        } finally {
            client.logout2();
        }
        client = login("demo2");
        try {
            set = client.getQuerySetManager();
            set.initialize(false, false, false, false);
            assertTrue(set.getQueryInfos().containsKey(new Long(uid)));
            assertEquals("tea", set.getQueryName(uid));
            assertTrue(set.loadQuery(uid));
            assertEquals(6, set.getNbrResults2());
            set.deleteQuery();
            assertTrue(!set.getQueryInfos().containsKey(new Long(uid)));
            client.changePassword("demo2", "demo");
        } finally {
            client.logout2();
        }
    }

    @Test
    public void rmiapiClientPrintsTheResultsAndTheLoginError() throws Exception {
        File conf = new File(docs, "conf/noDatabase.conf");
        // RmiClient logs in with the account named in noDatabase.conf.
        append(conf, "calrevik.user.NoDatabaseMode.userName=demo\ncalrevik.user.NoDatabaseMode.password=demo\n");
        StringBuffer out = new StringBuffer();
        File saved = tmp.newFolder("embedded");
        run(java("-Djava.rmi.server.hostname=127.0.0.1", "calrevik.rmiapi.RmiClient", home.getPath(), "Web",
                "{full-text, CONTAINS, 'toto'}", "stdout", saved.getPath()), null, out);
        assertTrue(out.toString(), out.indexOf("__[source=Echo]\n__[title=toto 1]") != -1);
        assertTrue(out.toString(), out.indexOf("__[source=Other]\n__[title=toto 3]") != -1);
        assertEquals(out.toString(), 6, out.toString().split("Result \\d:").length - 1);
        // each result's embedded object, saved as Result_NN_<title>, holds what the wrapper made of its title
        String[] files = saved.list();
        assertEquals(out.toString(), 6, files.length);
        // substring(10) drops "Result_NN_" (10 characters), leaving the title the wrapper used.
        for (int i = 0; i < files.length; i++)
            assertEquals("object of " + files[i].substring(10),
                    new String(Files.readAllBytes(new File(saved, files[i]).toPath()), "UTF-8"));
        // The appended wrong password is expected to take effect and get the login refused.
        append(conf, "calrevik.user.NoDatabaseMode.password=wrong\n");
        out.setLength(0);
        run(java("-Djava.rmi.server.hostname=127.0.0.1", "calrevik.rmiapi.RmiClient", home.getPath(), "Web",
                "{full-text, CONTAINS, 'toto'}", "stdout", "no"), null, out);
        assertTrue(out.toString(), out.indexOf("calrevik.rmiapi.LoginException: Login refused") != -1);
        assertTrue(out.toString(), out.indexOf("Reason Id: 403") != -1);
    }

    /**
     * Each login builds its own controller and config from client.properties.
     */
    private static BasicClient login(String password) throws Exception {
        BasicClient client = new BasicClient(new ApplicationController(new ClientConfig(clientConf)));
        client.login2("demo", password, false);
        return client;
    }

    /** packs the test wrapper under the name demo/<name> with a wrapper licence written with the run-time key. */
    private static void pack(String name, TestLicence licence) throws Exception {
        File src = new File(home, "src/custom/demo/" + name);
        src.mkdirs();
        File echo = new File("src/test/resources/wrappers/custom/demo/Echo");
        String text = new String(Files.readAllBytes(new File(echo, "Echo.java").toPath()), "UTF-8");
        File java = new File(src, name + ".java");
        // Every "Echo" becomes the new name, so the class, its package and its file name agree.
        Files.write(java.toPath(), text.replace("Echo", name).getBytes("UTF-8"));
        // With -d, javac places the class below home/src by its package; files[0] expects it in
        // src/custom/demo/<name>.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", CP,
                "-d", new File(home, "src").getPath(), java.getPath()));
        Files.copy(new File(echo, "Echo.conf").toPath(), new File(src, name + ".conf").toPath());
        File[] files = {new File(src, name + ".class"), new File(src, name + ".conf")};
        File lic = new File(src, name + ".license");
        // CryptoKeys in this JVM must hold the run-time key before the wrapper licence is written
        // with it.
        CryptoKeys.initialize(licence.getKeyString());
        WrapperToolsTest.writeWrapperLicence(lic, "custom/demo/" + name, files);
        StringBuffer out = new StringBuffer();
        // JarCreator runs in a child JVM under LicensedRun, with the key and the licence file made
        // above.
        int code = run(java(LicensedRun.class.getName(), licence.getKeyString(),
                new File(docs, "conf/" + ConfigRoot.DEFAULT_LICENSE_FILE).getPath(), "calrevik.adapter.tool.JarCreator",
                "JarCreator", "-s", home + "/src", "-d", home + "/www/wrappers", "demo/" + name, files[0].getPath(),
                files[1].getPath(), lic.getPath()), null, out);
        assertEquals(out.toString(), 0, code);
    }

    /** runs a main through the test launcher with the shared key, answering each prompt of the output. */
    private static int launch(String[] args, String[] answers, StringBuffer out) throws Exception {
        String[] command = new String[2 + args.length];
        command[0] = "-Dcalrevik.testKeyFile=" + keyFile;
        command[1] = TestLaunch.class.getName();
        System.arraycopy(args, 0, command, 2, args.length);
        return run(java(command), answers, out);
    }

    private static String[] java(String... args) {
        // The layout is java, -cp, the class path, then args, so index 2 is always the class path.
        String[] command = new String[3 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = CP;
        System.arraycopy(args, 0, command, 3, args.length);
        return command;
    }

    /** runs a command in the home folder; answers[2i+1] is typed when a line holding answers[2i] is printed. */
    private static int run(String[] command, String[] answers, StringBuffer out) throws Exception {
        Process p = new ProcessBuilder(command).directory(home).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        OutputStream in = p.getOutputStream();
        int next = 0;
        // Only whole lines are matched, so a prompt must end its line before it is answered.
        // Answers go strictly in order, one per match.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            out.append(line).append('\n');
            if (answers != null && next < answers.length && line.indexOf(answers[next]) != -1) {
                in.write((answers[next + 1] + "\n").getBytes());
                in.flush();
                next += 2;
            }
        }
        // waitFor comes after the output has closed, so it returns the exit code of a finished
        // process.
        return p.waitFor();
    }

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }

    private static void copyAll(File from, File to) throws Exception {
        to.mkdirs();
        // from must be an existing folder: listFiles returns null otherwise.
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                copyAll(files[i], new File(to, files[i].getName()));
            else
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void append(File file, String text) throws Exception {
        // true appends, so these settings are added after the copied ones.
        FileWriter writer = new FileWriter(file, true);
        writer.write(text);
        writer.close();
    }
}

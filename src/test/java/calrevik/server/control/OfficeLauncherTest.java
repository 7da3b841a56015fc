/*
 * Runs OfficeLauncher as separate JVMs against a test tree and checks what they print. A launcher
 * started with -noWeb brings up a Mckoi database and the search server from the launch lines this
 * test writes into conf/launch-unix.conf; its output is read up to "<ao> ready.". Two more runs of
 * the same base command, given stop options, end the search server and then the database. After
 * that the first launcher's remaining output is read to its end, and the launcher must exit. A
 * smaller check shows that a service with no launch lines refuses to start.
 */
package calrevik.server.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import calrevik.client.QueryControlImpl;

/**
 * OfficeLauncher -noWeb on a made-up tree starts the Mckoi database server and the search server as its
 * launch-unix.conf says (here: the test class path, the server behind the test launcher) and reports them ready;
 * OfficeLauncher -nodb -stop then stops the search server, -stopDB the database, and the first launcher ends.
 */
public class OfficeLauncherTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The launcher, and the processes it starts, all run on the test JVM's own class path.
     */
    private static final String CP = System.getProperty("java.class.path");

    @Test
    public void serviceWithoutItsLaunchLinesDoesNotStart() {
        // An empty Properties object has no launch lines, so start returns false and nothing is
        // launched.
        assertFalse(new JspControl().start(new Properties()));
    }

    @Test
    public void launcherStartsTheDatabaseAndTheServerAndStopStopsThem() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        Process launcher = null;
        try {
            TestServer tree = new TestServer(tmp.getRoot(), smtp.getSmtp().getPort());
            tree.createAccounts(new String[] {"dave", "dave-pw"}, new QueryControlImpl[0]);
            TestServer.forgetSettings();
            // The database gets a free port of its own; it is appended to db.conf and passed to
            // the server as its JDBC URL, so the two agree.
            int dbPort = TestServer.freePort();
            Files.write(new File(tree.home, "www/mckoi/db.conf").toPath(), ("\njdbc_server_port=" + dbPort + "\n")
                .getBytes("8859_1"), java.nio.file.StandardOpenOption.APPEND);
            String url = "-Dcalrevik.user.jdbcUrl=jdbc:mckoi://127.0.0.1:" + dbPort + "/";
            // the processes share the tree's key (its licence and wrapper licence are written with it)
            File keyFile = new File(tree.home, "test.key");
            Files.write(keyFile.toPath(), tree.licence.getKeyString().getBytes("8859_1"));
            String key = "-Dcalrevik.testKeyFile=" + keyFile;
            // Each service has three lines: options, class path and arguments. The paths under {0}
            // match the files written under tree.home.
            Files.write(new File(tree.docs, "conf/launch-unix.conf").toPath(), ("db.options=\ndb.cpath=" + CP
                + "\ndb.args=com.mckoi.runtime.McKoiDBMain -conf {0}/www/mckoi/db.conf\ncalrevik.options=" + url + " "
                + key + "\ncalrevik.cpath=" + CP + "\ncalrevik.args=calrevik.TestLaunch calrevik.server.control.ServerStartUp"
                + " -d {0}/www/docs/\n").getBytes("8859_1"));
            // The base command is shared by the launcher and both stop runs, with the same home,
            // JDBC URL, admin credentials, key file and docs folder, so the stop runs reach the
            // same servers.
            String[] java = {System.getProperty("java.home") + "/bin/java", "-Dcalrevik.home=" + tree.home, url,
                "-Dcalrevik.user.admin=admin", "-Dcalrevik.user.password=admin", key, "-Dcalrevik.serverGUI.shutDownWait=1",
                "-cp", CP, "calrevik.TestLaunch", "calrevik.server.control.OfficeLauncher", "-d", tree.docs.getPath()};
            Vector start = new Vector(Arrays.asList(java));
            start.addAll(Arrays.asList(new String[] {"-noWeb", "-nogui", "-retry", "10"}));
            // Standard error is merged into standard output, so one reader sees every line in
            // order.
            launcher = new ProcessBuilder(start).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(launcher.getInputStream()));
            StringBuffer seen = new StringBuffer();
            // The loop also ends if the stream closes before the ready line; the checks below then
            // report everything that was seen.
            for (String line = out.readLine(); line != null && !line.equals("<ao> ready."); line = out.readLine())
                seen.append(line).append('\n');
            assertTrue(seen.toString(), seen.indexOf("<ao> Database ready.") != -1);
            assertTrue(seen.toString(), seen.indexOf("<svr> Licence: test") != -1);
            assertTrue(seen.toString(), seen.indexOf("<ao> Search server (calrevik.RmiApi) ready.") != -1);

            // -nodb -stop stops the search server and leaves the database to -stopDB (the launcher stops it later)
            String stopped = stop(java, "-nodb", "-stop");
            assertTrue(stopped, stopped.indexOf("<ao> Stop command sent to Search server.") != -1);
            // The -nodb run must not touch the database, so its output never mentions Database.
            assertTrue(stopped, stopped.indexOf("Database") == -1);
            stopped = stop(java, "-stopDB");
            assertTrue(stopped, stopped.indexOf("<ao> Stop command sent to Database.") != -1);
            StringBuffer rest = new StringBuffer();
            // End of stream comes once the launcher has closed its output, which happens after
            // both services have stopped.
            for (String line = out.readLine(); line != null; line = out.readLine())
                rest.append(line).append('\n');
            // The launcher gets up to 30 seconds to exit once its output has ended.
            assertTrue("launcher still running", launcher.waitFor(30, TimeUnit.SECONDS));
            assertTrue(rest.toString(), rest.indexOf("<svr> The Calrevik server has stopped.") != -1);
        } finally {
            // If a check fails, the launcher is still running; destroy ends it, so no process
            // outlives the test.
            if (launcher != null)
                launcher.destroy();
            smtp.stop();
        }
    }

    /** Runs OfficeLauncher with the options given; what it printed, once it ended with exit code 0. */
    private static String stop(String[] java, String... options) throws Exception {
        // The base command is copied into a new Vector, so the shared array is left untouched for
        // the next run.
        Vector stop = new Vector(Arrays.asList(java));
        stop.addAll(Arrays.asList(options));
        Process stopper = new ProcessBuilder(stop).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot block the child
        // while the test waits for it.
        String stopped = TestServer.read(stopper.getInputStream());
        assertEquals(stopped, 0, stopper.waitFor());
        return stopped;
    }
}

package calrevik.server.control;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import calrevik.adapter.tool.WrapperToolsTest;
import calrevik.client.QueryControlImpl;
import calrevik.data.QueryImpl;
import calrevik.server.security.TestLicence;
import calrevik.server.user.UserManager;
import calrevik.util.ConfigRoot;

/**
 * An install tree for server runs, made in a folder: the shipped www/docs/conf, www/mckoi and lib/wrapper, the
 * test wrapper custom.demo.Echo packed as the back end demo/Echo of the domain Demo, a licence of a key made here
 * where server.conf names it, and in server.conf the settings of a run on this machine (an RMI registry on a free
 * port of 127.0.0.1, remote shutdown allowed, mails to the given SMTP port of 127.0.0.1, scheduled queries all
 * day, performance records each second to records.txt).
 */
public class TestServer {
    static final String SHUTDOWN_PASSWORD = "stop-it";
    static final String[] SETTINGS = {"calrevik.server.rmi.registryHost", "calrevik.server.rmi.registryPort",
        "calrevik.mailServer", "mail.smtp.port", "calrevik.server.allowRemoteShutdown",
        "calrevik.server.remoteShutdownPassword", "calrevik.scheduledQueryTimeRange.startHour",
        "calrevik.scheduledQueryTimeRange.startMinute", "calrevik.scheduledQueryTimeRange.endHour",
        "calrevik.scheduledQueryTimeRange.endMinute", "calrevik.perfRecorder.File", "calrevik.perfRecorder.Period"};

    final File home;
    public final File docs;
    public final int registryPort;
    final TestLicence licence;

    public TestServer(File home, int smtpPort) throws Exception {
        this.home = home;
        docs = new File(home, "www/docs");
        // Paths are relative to the working directory, so the tests must run from the project
        // root. copyAll copies plain files only, not subfolders.
        copyAll(new File("www/docs/conf"), new File(docs, "conf"));
        copyAll(new File("www/docs/images"), new File(docs, "images"));
        copyAll(new File("www/mckoi"), new File(home, "www/mckoi"));
        new File(home, "lib/wrapper").mkdirs();
        // Replaces the shipped domains with the single domain Demo, whose back end is demo/Echo.
        Files.write(new File(docs, "conf/domains.conf").toPath(),
            "calrevik.domains=Demo\ncalrevik.domain.Demo=demo/Echo\n".getBytes("8859_1"));
        licence = new TestLicence();
        licence.write(TestLicence.defaultLines(), new File(docs, "conf/calrevik.lic"));
        packEcho();
        registryPort = freePort();
        String[] values = {"127.0.0.1", Integer.toString(registryPort), "127.0.0.1", Integer.toString(smtpPort), "yes",
            SHUTDOWN_PASSWORD, "0", "0", "23", "59", new File(home, "records.txt").getPath(), "1"};
        // The leading newline keeps the first appended setting on its own line even if the shipped
        // file lacks a final newline.
        StringBuffer conf = new StringBuffer("\n# the run's settings\n");
        for (int i = 0; i < SETTINGS.length; i++)
            conf.append(SETTINGS[i]).append('=').append(values[i]).append('\n');
        Files.write(new File(docs, "conf/server.conf").toPath(), conf.toString().getBytes("8859_1"), StandardOpenOption.APPEND);
    }

    /**
     * Makes the account tables and the given persistent accounts (login, password pairs), and stores the given
     * queries (if any) for the first account, as its queries of index 1, 2...
     */
    public void createAccounts(String[] logins, QueryControlImpl[] queries) throws Exception {
        new ConfigRoot(docs.getPath());
        UserManager users = new UserManager(false);
        try {
            users.stop();
            // The first pair's account owns the stored queries. logins needs an even length.
            long first = users.createAccount(logins[0], logins[1], false).getId();
            for (int i = 2; i < logins.length; i += 2)
                users.createAccount(logins[i], logins[i + 1], false);
            for (int i = 0; i < queries.length; i++) {
                // i + 1 gives the indexes 1, 2, and so on.
                QueryControlImpl stored = new QueryControlImpl(null, QueryImpl.generateId(first, i + 1), queries[i], null);
                users.getContextStorage().saveQuery(stored);
                // A next update date in the past makes the query due at once.
                if (stored.isQueryScheduled())
                    users.getContextStorage().setNextUpdateDate(stored, stored.getScheduledQueryProp().getUpdateDate());
            }
        } finally {
            users.shutdown();
        }
    }

    /** Forgets the run's settings, which the start loaded into the system properties, and its configuration root. */
    public static void forgetSettings() {
        for (int i = 0; i < SETTINGS.length; i++)
            System.getProperties().remove(SETTINGS[i]);
        Root.forget();
    }

    /** ConfigRoot keeps in a static that a root is loaded. */
    private static class Root extends ConfigRoot {
        private Root() throws Exception {
            super(null);
        }

        static void forget() {
            initialized = false;
        }
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed so the server can bind
        // it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Compiles custom.demo.Echo out of the class path and packs it with its conf and wrapper licence. */
    private void packEcho() throws Exception {
        File classes = new File(home, "src");
        File echo = new File("src/test/resources/wrappers/custom/demo/Echo");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp",
                System.getProperty("java.class.path"), "-d", classes.getPath(), new File(echo, "Echo.java").getPath()) != 0)
            throw new IllegalStateException("Echo.java does not compile");
        // The wrapper licence covers the class and Echo.conf and is packed as the jar's third
        // entry.
        File licence = new File(classes, "Echo.license");
        File[] files = {new File(classes, "custom/demo/Echo/Echo.class"), new File(echo, "Echo.conf"), licence};
        WrapperToolsTest.writeWrapperLicence(licence, "custom/demo/Echo", new File[] {files[0], files[1]});
        File jar = new File(home, "www/wrappers/demo/Echo.jar");
        jar.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        for (int i = 0; i < files.length; i++) {
            // Every entry goes under custom/demo/Echo/, whatever folder the file came from.
            zip.putNextEntry(new ZipEntry("custom/demo/Echo/" + files[i].getName()));
            zip.write(Files.readAllBytes(files[i].toPath()));
        }
        zip.close();
    }

    public static void copyAll(File from, File to) throws Exception {
        to.mkdirs();
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++)
            if (files[i].isFile())
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n != -1; n = in.read(buf))
            out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}

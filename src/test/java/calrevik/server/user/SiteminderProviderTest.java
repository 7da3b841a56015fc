/*
 * Loads the SiteMinder authentication provider the way a configured server does: a
 * ProviderRegistry built from the install tree www/docs and a providers setting naming only that
 * class. The policy server's configuration is a properties file in a temporary folder whose path
 * goes in the system property netegrity.siteminder.policy. The first test checks which ticket
 * credentials log in; the second checks that the registry refuses to start when no policy file is
 * set or the file names only another agent.
 */
package calrevik.server.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calrevik.data.DataFactory;

/**
 * The SiteMinder provider as a server configured for it loads it: through ProviderRegistry, from the
 * calrevik.security.providers setting, with the install tree's conf/siteminder.conf, against the stand-in
 * policy server's configuration of made-up users.
 */
public class SiteminderProviderTest {
    /**
     * The provider class named in the providers setting.
     */
    private static final String PROVIDER = "calrevik.securityapi.siteminder.server.SiteminderAuthenticationProvider";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void forgetPolicy() {
        // Clears the policy path so the next test starts with none set.
        System.clearProperty("netegrity.siteminder.policy");
    }

    @Test
    public void logsInOnlyTheSessionsThePolicyServerAccepts() throws Exception {
        // The agent calrevik is accepted; tok-ann is ann's session and ann has a user line, while
        // bob has a session but no user line.
        usePolicy("agent.calrevik=\nsession.tok-ann=ann\nuser.ann=cn=Ann,dc=example\nsession.tok-bob=bob\n");
        ProviderRegistry registry = new ProviderRegistry("www/docs", settings());
        try {
            LoginResult ann = registry.login(DataFactory.createTicketCredential("siteminder", "ann", "tok-ann"));
            assertEquals(16062005, ann.getProviderId());
            // The authentication key is "siteminder:" followed by the user name.
            assertEquals("siteminder:ann", ann.getAccessHandle().getAuthenticationKey());
            // a token that is no session, a user not authorized, a credential of another kind
            assertNull(registry.login(DataFactory.createTicketCredential("siteminder", "eve", "tok-eve")));
            assertNull(registry.login(DataFactory.createTicketCredential("siteminder", "bob", "tok-bob")));
            // A password credential is not the provider's kind, so the login yields null rather
            // than an exception.
            assertNull(registry.login(DataFactory.createPasswordCredential("ann", "tok-ann")));
        } finally {
            // The registry is shut down even when an assertion fails.
            registry.shutdown();
        }
    }

    @Test
    public void serverDoesNotStartWithAPolicyServerRefusingTheAgent() throws Exception {
        // No policy file is set yet here, since the @After step cleared it.
        assertRefused();
        // The file names only another agent, so the calrevik agent is still refused.
        usePolicy("agent.other=\nsession.tok-ann=ann\nuser.ann=cn=Ann,dc=example\n");
        assertRefused();
    }

    private void assertRefused() {
        try {
            new ProviderRegistry("www/docs", settings());
            // fail throws an AssertionError, which the catch does not take.
            fail("the provider started without a policy server accepting its agent");
        } catch (AccountException e) {
            // refused
        }
    }

    private static Properties settings() {
        Properties props = new Properties();
        props.setProperty(ProviderRegistry.PROVIDERS_PROPERTY, PROVIDER);
        return props;
    }

    // the stand-in policy server's configuration
    private void usePolicy(String lines) throws IOException {
        // TemporaryFolder.newFile throws if the name already exists, so usePolicy can run only
        // once per test.
        File file = tmp.newFile("policy.properties");
        FileWriter out = new FileWriter(file);
        out.write(lines);
        out.close();
        System.setProperty("netegrity.siteminder.policy", file.getPath());
    }
}

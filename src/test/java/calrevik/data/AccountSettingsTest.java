/*
 * Writes AccountSettings through a DataOutputStream and reads it back through a DataInputStream,
 * with a user-built domain stored as the QUERY_DOMAIN property. A second test checks that a later
 * createBackendSettings call for the same backend fills in a login that was first left null.
 */
package calrevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Account settings, with the user's own domain kept as a property, are stored
 * and read back as the account store does it.
 */
public class AccountSettingsTest {

	@Test
	public void storedSettingsWithUserDomainReadBackEqual() throws Exception {
		// The user's domain is made of nodes from the shared server tree, so the copy that is read
		// back is compared by its backends rather than by identity.
		DomainConfig server = DomainConfigTest.loadServerTree(DomainConfigTest.domainsConf());
		// This domain is built in a fresh config from newConfig, apart from server config 0, and
		// holds two server domains at positions 0 and 1.
		EditableDomain mine = DomainConfig.newConfig().createNewDomain("alice");
		mine.addSubDomainAt(server.getDomain("News/bbc"), 0);
		mine.addSubDomainAt(server.getDomain("Science"), 1);

		AccountSettings settings = new AccountSettings();
		settings.createBackendSettings("News/cnn", "alice", "secret");
		settings.setProp("QUERY_DOMAIN", mine);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		settings.writeObject(new DataOutputStream(bytes));

		AccountSettings read = new AccountSettings(new DataInputStream(
				new ByteArrayInputStream(bytes.toByteArray())));
		// The whole settings object is compared first; the domain property is then cast back and
		// checked by internal name and by backends.
		assertEquals(settings, read);
		Domain domain = (Domain) read.getProp("QUERY_DOMAIN");
		assertEquals("alice", domain.getInternalName());
		assertTrue(((DomainImpl) domain).hasSameBackends(mine));
		assertEquals("alice", read.getBackendSettings("News/cnn").getLoginName());
	}

	@Test
	public void backendLoginSetOnSettingsCreatedWithoutOne() throws Exception {
		AccountSettings settings = new AccountSettings();
		// The first call registers the backend with no login. The second call, for the same name,
		// must return settings that carry the login and password it was given.
		settings.createBackendSettings("News/cnn", null, null, true);
		AccountBackendSettings backend = settings.createBackendSettings(
				"News/cnn", "alice", "secret", true);
		assertEquals("alice", backend.getBackendLoginName());
		assertEquals("secret", backend.getBackendLoginPassword());
	}
}

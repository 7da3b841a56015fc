package calrevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.SecurityFactory;

/**
 * Account settings, with the user's own domain kept as a property, are stored
 * and read back as the account store does it.
 */
public class AccountSettingsTest {

	@Test
	public void storedSettingsWithUserDomainReadBackEqual() throws Exception {
		DomainConfig server = DomainConfigTest.loadServerTree(DomainConfigTest.domainsConf());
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
		assertEquals(settings, read);
		Domain domain = (Domain) read.getProp("QUERY_DOMAIN");
		assertEquals("alice", domain.getInternalName());
		assertTrue(((DomainImpl) domain).hasSameBackends(mine));
		assertEquals("alice", read.getBackendSettings("News/cnn").getLoginName());
	}

	@Test
	public void backendLoginSetOnSettingsCreatedWithoutOne() throws Exception {
		AccountSettings settings = new AccountSettings();
		settings.createBackendSettings("News/cnn", null, null, true);
		AccountBackendSettings backend = settings.createBackendSettings(
				"News/cnn", "alice", "secret", true);
		assertEquals("alice", backend.getBackendLoginName());
		assertEquals("secret", backend.getBackendLoginPassword());
	}

	@Test
	public void backendSettingsOfAnAccountLoginSerializedKeepTheirAccount() throws Exception {
		AccountSettings settings = new AccountSettings();
		settings.setLoginName("alice");
		settings.createBackendSettings("News/cnn", "bob", "secret", true);
		AccountBackendSettings read = (AccountBackendSettings) copy(settings.getBackendSettings("News/cnn"));
		assertTrue(read.isAccountLogin());
		assertEquals("alice", read.getLoginName());
	}

	@Test
	public void accessHandleWithNullNamesSerializesAndReadsBackEqual() throws Exception {
		AccessHandle handle = SecurityFactory.createAccessHandle("key", "alice", null,
				DataFactory.createPasswordCredential(null, "secret"));
		assertEquals(handle, copy(handle));
	}

	/** Writes the object with Java serialization and reads it back. */
	static Object copy(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}

/*
 * Runs the account store on one UserManager shared by every test, over a fresh database in a
 * class-wide temporary folder made from the shipped user.conf and db.conf. An in-memory LDAP
 * directory holding the user jane is started first and its settings go into the system properties,
 * so the manager also logs directory users in. The database lives through all tests, whose order
 * is not fixed, so each test uses account names of its own, and the account counts of the licence
 * test include accounts the other tests made. The static helpers are also used by
 * DatabaseUpgraderTest and MigrationRunnerTest.
 */
package calrevik.server.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calrevik.data.DataFactory;
import calrevik.server.control.AccountLock;
import calrevik.server.control.AccountLockedException;
import calrevik.server.security.PermissionException;
import calrevik.server.security.TestLicence;
import calrevik.storeapi.Account;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The account store on a fresh embedded Mckoi database of the shipped settings (conf/user.conf
 * and mckoi/db.conf), behind a licence made at run time, with
 * the LDAP provider on beside it against an in-memory directory.
 */
public class UserManagerTest {

	/**
	 * A class rule keeps one folder, and so one database, for all tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestLicence licence;
	private static UserManager manager;
	private static InMemoryDirectoryServer directory;

	/**
	 * The LDAP keys set before the manager starts and removed after the last test.
	 */
	private static final String[] LDAP_SETTINGS = {"calrevik.directory.provider.ldap", "calrevik.user.ldap.host",
		"calrevik.user.ldap.port", "calrevik.user.ldap.dn"};

	@BeforeClass
	public static void initialize() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the system pick a free port, read back below with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		directory = new InMemoryDirectoryServer(config);
		// The base entry is added first so jane's entry has a parent.
		directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		directory.add("dn: uid=jane,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jane", "cn: Jane", "sn: Roe",
			"userPassword: janepw");
		directory.startListening();
		// These values pair with LDAP_SETTINGS by index: provider on, host, port, base DN.
		String[] values = {"yes", "127.0.0.1", Integer.toString(directory.getListenPort()), "dc=example,dc=com"};
		for (int i = 0; i < LDAP_SETTINGS.length; i++)
			System.setProperty(LDAP_SETTINGS[i], values[i]);
		// The licence is kept so the licence test can install its own limit and then the default
		// lines again.
		licence = TestLicence.installDefault();
		useShippedSettings(tmp.getRoot());
		manager = new UserManager(false);
		manager.stop();
	}

	@AfterClass
	public static void shutdown() throws Exception {
		// The manager is shut down before the directory it logs into.
		manager.shutdown();
		directory.shutDown(true);
		for (int i = 0; i < LDAP_SETTINGS.length; i++)
			System.getProperties().remove(LDAP_SETTINGS[i]);
		forgetUserConf();
	}

	/** The shipped conf/user.conf in the system properties, for a database in the given folder (with the shipped db.conf). */
	static void useShippedSettings(File folder) throws Exception {
		// Files.copy without REPLACE_EXISTING fails if db.conf is already in the folder, so each
		// folder is set up once.
		Files.copy(new File("www/mckoi/db.conf").toPath(), new File(folder, "db.conf").toPath());
		// putAll comes first so the folder set next overrides any fileContextDir of the shipped
		// file.
		System.getProperties().putAll(shippedUserConf());
		System.setProperty("calrevik.fileContextDir", folder.getPath());
	}

	static Properties shippedUserConf() throws Exception {
		Properties userConf = new Properties();
		FileInputStream in = new FileInputStream("www/docs/conf/user.conf");
		userConf.load(in);
		in.close();
		return userConf;
	}

	/** Removes the shipped user.conf settings from the system properties. */
	static void forgetUserConf() throws Exception {
		// Removes each key of the shipped file; calrevik.fileContextDir is removed only if the
		// shipped file has that key.
		for (Enumeration e = shippedUserConf().propertyNames(); e.hasMoreElements();)
			System.getProperties().remove(e.nextElement());
	}

	private static Account named(String name) throws Exception {
		// Searches the listed accounts by name and gives null when none matches.
		Vector accounts = manager.listAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			Account account = (Account) accounts.elementAt(i);
			if (name.equals(account.getName()))
				return account;
		}
		return null;
	}

	private static Account login(String name, String password) throws Exception {
		return manager.lookUpLoginAccess(DataFactory.createPasswordCredential(name, password));
	}

	@Test
	public void createsAndListsPersistentAndSharedAccounts() throws Exception {
		Account ann = manager.createAccount("ann", "annpw", false);
		Account team = manager.createAccount("team", "teampw", true);
		// Persistent accounts get positive ids and shared accounts negative ones.
		assertTrue(ann.getId() > 0);
		assertFalse(ann.isShared());
		assertTrue(team.getId() < 0);
		assertTrue(team.isShared());
		assertEquals(ann.getId(), named("ann").getId());
		assertEquals(team.getId(), named("team").getId());
		assertTrue(named("ann").isValidAccount());
	}

	@Test
	public void refusesADuplicateName() throws Exception {
		manager.createAccount("bob", "bobpw", false);
		try {
			manager.createAccount("bob", "other", false);
			fail("a second bob");
		} catch (AccountException expected) {
		}
	}

	@Test
	public void logsInWithThePasswordAndRefusesAWrongOne() throws Exception {
		Account cid = manager.createAccount("cid", "cidpw", false);
		Account in = login("cid", "cidpw");
		assertEquals(cid.getId(), in.getId());
		assertEquals("cid", in.getName());
		// The cookie of a login leads back to the same account.
		assertEquals(cid.getId(), manager.lookUpLoginAccess(in.getAuthCookie()).getId());
		try {
			login("cid", "wrong");
			fail("wrong password accepted");
		} catch (LoginException2 expected) {
		}
		try {
			// A cookie the manager never issued is refused with LoginException2.
			manager.lookUpLoginAccess("0123abcd");
			fail("made-up cookie accepted");
		} catch (LoginException2 expected) {
		}
	}

	@Test
	public void logsInADirectoryUserToAnAccountOfItsOwn() throws Exception {
		Account jane = login("jane", "janepw");
		assertEquals("jane", jane.getName());
		// Directory users get provider id 3, and their password cannot be changed through the
		// store.
		assertEquals(3, jane.getProviderId());
		assertTrue(jane.isPWReadOnly());
		// A second login reuses the account made by the first one, and it is listed under jane's
		// name.
		assertEquals(jane.getId(), login("jane", "janepw").getId());
		assertEquals(jane.getId(), named("jane").getId());
		try {
			login("jane", "wrong");
			fail("wrong directory password accepted");
		} catch (LoginException2 expected) {
		}
		try {
			// A password change for a directory account is refused.
			manager.modifyAccountProps(jane, "jane", "other");
			fail("directory password changed");
		} catch (AccountException expected) {
		}
	}

	@Test
	public void changesThePassword() throws Exception {
		Account dan = manager.createAccount("dan", "old", false);
		// The three-argument change sets the password without the old one; the four-argument
		// change below checks the old one, and "old" is no longer right.
		manager.modifyAccountProps(dan, "dan", "new");
		assertEquals(dan.getId(), login("dan", "new").getId());
		try {
			manager.modifyAccountProps(dan, "dan", "old", "newer");
			fail("changed with a wrong old password");
		} catch (LoginException2 expected) {
		}
		try {
			login("dan", "old");
			fail("old password still accepted");
		} catch (LoginException2 expected) {
		}
	}

	@Test
	public void deletesAnAccount() throws Exception {
		Account eve = manager.createAccount("eve", "evepw", false);
		manager.deleteAccount(eve.getId());
		assertEquals(null, named("eve"));
		try {
			login("eve", "evepw");
			fail("deleted account logged in");
		} catch (LoginException2 expected) {
		}
		try {
			// A second delete of the same id is refused.
			manager.deleteAccount(eve.getId());
			fail("deleted twice");
		} catch (AccountException expected) {
		}
	}

	@Test
	public void refusesALockedAccountWhileTheLockStands() throws Exception {
		Account fay = manager.createAccount("fay", "faypw", false);
		TestLock first = new TestLock("first");
		TestLock second = new TestLock("second");
		assertFalse(manager.isLockedAccount(fay));
		manager.setAccountLock(fay.getId(), first, false);
		assertTrue(manager.isLockedAccount(fay));
		assertEquals("first", manager.getLockDescriptions(fay, true)[0]);
		try {
			manager.setAccountLock(fay.getId(), second, false);
			fail("locked twice");
		} catch (AccountLockedException expected) {
			// The exception carries the lock that stands; TestLock equality by description lets it
			// match first.
			assertEquals(first, expected.getLock());
		}
		try {
			// A lock can be cleared only by an equal lock, so second cannot clear first.
			manager.clearOwnedAccountLock(fay.getId(), second);
			fail("cleared another's lock");
		} catch (AccountLockedException expected) {
		}
		manager.clearOwnedAccountLock(fay.getId(), first);
		assertFalse(manager.isLockedAccount(fay));
		// Once first is cleared, another lock is accepted.
		manager.setAccountLock(fay.getId(), second, false);
		assertTrue(manager.isLockedAccount(fay));
	}

	@Test
	public void keepsToTheLicensedNumberOfAccounts() throws Exception {
		// Counts the persistent accounts the other tests made so far, for example 5; a limit of 5
		// then refuses the next one.
		int persistent = 0;
		Vector accounts = manager.listAccounts();
		for (int i = 0; i < accounts.size(); i++)
			if (!((Account) accounts.elementAt(i)).isShared())
				persistent++;
		// This one line replaces the default policies, so only the account limit applies until
		// they are installed again.
		licence.install(new String[] {"resourceLimit:createdPersistentAccounts:int:" + persistent});
		try {
			manager.createAccount("gus", "guspw", false);
			fail("over the licence");
		} catch (PermissionException expected) {
			assertNotNull(expected.getReasonMessage());
		} finally {
			// The default licence comes back even if the assertions fail, so later tests are not
			// limited.
			licence.install(TestLicence.defaultLines());
		}
		// The refused creation left no account behind, and under the default licence the same name
		// is accepted.
		assertEquals(null, named("gus"));
		assertNotNull(manager.createAccount("gus", "guspw", false));
	}

	/** An account lock held in the test. */
	static class TestLock implements AccountLock, Serializable {
		/**
		 * The description is the lock's whole identity for equals and hashCode.
		 */
		private final String description;

		TestLock(String description) {
			this.description = description;
		}

		public InetAddress getUsageHost() {
			return null;
		}

		public int[] getUsageTypes() {
			return new int[] {USAGE_TYPE_ONE};
		}

		public String[] getUsageDescriptions() {
			return new String[] {description};
		}

		public String[] getServerEntryUrls() {
			return new String[0];
		}

		public void invalidate() {
		}

		/**
		 * Equality by description lets a lock compare equal to a copy with the same description,
		 * as the assertions on stored and thrown locks need.
		 */
		public boolean equals(Object o) {
			return o instanceof TestLock && ((TestLock) o).description.equals(description);
		}

		public int hashCode() {
			return description.hashCode();
		}
	}
}

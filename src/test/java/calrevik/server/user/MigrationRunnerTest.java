/*
 * Builds a source account database through UserManager with a persistent account ann, a shared
 * account team and one query of ann, and an empty target folder holding only db.conf. Both
 * databases are described by property files written from the shipped user.conf, which
 * MigrationRunner takes as its two arguments. The test checks that migration is needed before
 * copyData and not after, and that in the target both logins lead to their old account ids and
 * ann's settings and query survive.
 */
package calrevik.server.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calrevik.client.QueryControlImpl;
import calrevik.data.DataFactory;
import calrevik.data.QueryImpl;
import calrevik.server.security.TestLicence;
import calrevik.storeapi.Account;

/**
 * MigrationRunner copies the logins, accounts and queries of one account database into another.
 */
public class MigrationRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void forget() throws Exception {
		// Clears the shipped settings that useShippedSettings put into the system properties.
		UserManagerTest.forgetUserConf();
	}

	/** The shipped user.conf naming the database of the given folder, written to a file. */
	private File databaseFile(File folder, String name) throws Exception {
		// Only calrevik.fileContextDir differs between the two files; it points the database at
		// the given folder.
		Properties props = UserManagerTest.shippedUserConf();
		props.setProperty("calrevik.fileContextDir", folder.getPath());
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		return file;
	}

	/** The authentication key of the target database's login of that name and password. */
	private static String copiedKey(MigrationRunner runner, String name, String password) throws Exception {
		// Logs into the target's logins with the password; the authentication key returned is what
		// findAccountId matches an account by.
		return runner.getTargetLogins().login(DataFactory.createPasswordCredential(name, password)).getAuthenticationKey();
	}

	@Test
	public void copiesAccountsToAnotherDatabase() throws Exception {
		TestLicence.installDefault();
		File origin = tmp.newFolder("source");
		UserManagerTest.useShippedSettings(origin);
		UserManager source = new UserManager(false);
		source.stop();
		Account ann = source.createAccount("ann", "annpw", false);
		// The last argument true makes team a shared account.
		Account team = source.createAccount("team", "teampw", true);
		QueryControlImpl query = new QueryControlImpl(null, QueryImpl.generateId(ann.getId(), 1), null);
		query.setName("java news");
		source.getContextStorage().saveQuery(query);
		File target = tmp.newFolder("target");
		// The target needs its own db.conf, as useShippedSettings copied one into the source
		// folder.
		Files.copy(new File("www/mckoi/db.conf").toPath(), new File(target, "db.conf").toPath());

		MigrationRunner runner = new MigrationRunner(databaseFile(origin, "source.conf"),
			databaseFile(target, "target.conf"));
		// Before copying, the target holds no data and migration is reported as needed.
		assertTrue(runner.isMigrationNeeded());
		runner.copyData();
		assertFalse(runner.isMigrationNeeded());
		source.shutdown();

		SqlAccountStorage copied = runner.getTargetQueries();
		assertEquals(2, copied.listAccountIds(true).length);
		// Each copied login leads to the same account id it had in the source.
		assertEquals(ann.getId(), copied.findAccountId(1, copiedKey(runner, "ann", "annpw")));
		assertEquals(team.getId(), copied.findAccountId(1, copiedKey(runner, "team", "teampw")));
		assertNotNull(copied.loadAccountSettings(ann.getId()));
		assertEquals(1, copied.listQueryIds(ann.getId()).length);
		// The query keeps its uid in the target.
		assertEquals(query.getQuery().getUid(), copied.listQueryIds(ann.getId())[0]);
	}
}

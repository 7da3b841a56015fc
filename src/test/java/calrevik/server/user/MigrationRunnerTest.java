package calrevik.server.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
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
import calrevik.util.ConfigRoot;

/**
 * MigrationRunner copies the logins, accounts and queries of one account database into another.
 */
public class MigrationRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void forget() throws Exception {
		UserManagerTest.forgetUserConf();
	}

	/** The shipped user.conf naming the database of the given folder, written to a file. */
	private File databaseFile(File folder, String name) throws Exception {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream("www/docs/conf/user.conf");
		props.load(in);
		in.close();
		props.setProperty("calrevik.fileContextDir", folder.getPath());
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		return file;
	}

	@Test
	public void copiesAccountsToAnotherDatabase() throws Exception {
		TestLicence licence = TestLicence.installDefault();
		new ConfigRoot(UserManagerTest.installTree(tmp.getRoot(), licence).getPath());
		UserManager source = new UserManager(false);
		source.stop();
		Account ann = source.createAccount("ann", "annpw", false);
		Account team = source.createAccount("team", "teampw", true);
		QueryControlImpl query = new QueryControlImpl(null, QueryImpl.generateId(ann.getId(), 1), null);
		query.setName("java news");
		source.getContextStorage().saveQuery(query);
		File target = tmp.newFolder("target");
		Files.copy(new File("www/mckoi/db.conf").toPath(), new File(target, "db.conf").toPath());

		MigrationRunner runner = new MigrationRunner(databaseFile(new File(tmp.getRoot(), "www/mckoi"), "source.conf"),
			databaseFile(target, "target.conf"));
		assertTrue(runner.isMigrationNeeded());
		runner.copyData();
		assertFalse(runner.isMigrationNeeded());
		source.shutdown();

		String key = runner.getTargetLogins().login(DataFactory.createPasswordCredential("ann", "annpw")).getAuthenticationKey();
		SqlAccountStorage copied = runner.getTargetQueries();
		assertEquals(ann.getId(), copied.findAccountId(1, key));
		assertEquals(2, copied.listAccountIds(true).length);
		assertEquals(team.getId(), copied.listAccountIds(true)[0] < 0 ? copied.listAccountIds(true)[0] : copied.listAccountIds(true)[1]);
		assertNotNull(copied.loadQueryInfoBytes(ann.getId()));
		assertEquals(1, copied.listQueryIds(ann.getId()).length);
		assertEquals(query.getQuery().getUid(), copied.listQueryIds(ann.getId())[0]);
	}
}

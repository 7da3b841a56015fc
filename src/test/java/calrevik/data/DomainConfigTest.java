package calrevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.junit.Test;

/**
 * The server's domain tree, built from domains.conf properties as the server
 * configuration loads it, and shipped to clients as a serialized config.
 */
public class DomainConfigTest {

	/**
	 * Builds config 0 from "calrevik.domains" / "calrevik.domain.NAME" lists
	 * the way ServerConfig.loadDomain does: a name without a list is a backend.
	 */
	public static DomainConfig loadServerTree(Properties props) throws DataException {
		DomainConfig.unregisterConfig(0L);
		DomainConfig.unregisterConfig(-4611686018427387904L);
		DomainConfig config = DomainConfig.getConfig(0L);
		Domain root = load(DataConstants.ROOT_DOMAIN_NAME, config, props);
		config.setRootDomain(root);
		config.setDefaultDomain((Domain) root.getSubDomains().nextElement());
		return config;
	}

	private static Domain load(String name, DomainConfig config, Properties props)
			throws DataException {
		if (config.getDomain(name) != null)
			return config.getDomain(name);
		String list = props.getProperty(name.equals(DataConstants.ROOT_DOMAIN_NAME)
				? "calrevik.domains" : "calrevik.domain." + name);
		if (list == null)
			return config.createNewBackend(name, new BackendInfoImpl());
		EditableDomain domain = config.createNewDomain(name);
		for (StringTokenizer t = new StringTokenizer(list, ","); t.hasMoreTokens();)
			domain.addSubDomainAt(load(t.nextToken().trim(), config, props),
					domain.getSubDomainsCount());
		return domain;
	}

	public static Properties domainsConf() {
		Properties p = new Properties();
		p.setProperty("calrevik.domains", "News, Science");
		p.setProperty("calrevik.domain.News", "News/cnn, News/bbc");
		p.setProperty("calrevik.domain.Science", "Science/nature, News/bbc");
		return p;
	}

	@Test
	public void buildsTreeAndFindsBackendByName() throws Exception {
		DomainConfig config = loadServerTree(domainsConf());

		Domain root = config.getRootDomain();
		assertEquals(2, root.getSubDomainsCount());
		assertEquals(3, root.getNbrBackends()); // bbc is shared, counted once
		Domain bbc = root.getSubDomainFromName("News/bbc");
		assertSame(config.getDomain("News/bbc"), bbc);
		assertTrue(bbc.isBackend());
		assertTrue(bbc.getBackendInfo() instanceof BackendInfoImpl);
		assertEquals("bbc", bbc.getDisplayName(Locale.ENGLISH));
		assertEquals("News", config.getDefaultDomain().getInternalName());
		assertNull(root.getSubDomainFromName("News/none"));
	}

	@Test(expected = DataException.class)
	public void compositeDomainHasNoBackendInfo() throws Exception {
		loadServerTree(domainsConf()).getDomain("Science").getBackendInfo();
	}

	@Test
	public void serializedConfigRegistersItselfWhenRead() throws Exception {
		DomainConfig config = loadServerTree(domainsConf());
		((DomainInfoImpl) config.getDomainInfo("Science", Locale.FRENCH)).setDisplayName("Sciences");
		config.makeUnmodifiable();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(config);
		out.close();
		DomainConfig.unregisterConfig(0L);
		new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		DomainConfig read = DomainConfig.getConfig(0L);
		assertNotSame(config, read);
		assertEquals("Sciences", read.getDomain("Science").getDisplayName(Locale.FRENCH));
		assertEquals(2, read.getDomain("Science").getNbrBackends());
		assertTrue(read.getDomain("Science/nature").getBackendInfo() != null);
		assertEquals("News", read.getDefaultDomain().getInternalName());
		try {
			((EditableDomain) read.getRootDomain()).removeSubDomain(read.getDomain("News"));
			throw new AssertionError("a frozen tree stays frozen");
		} catch (DataException expected) {
		}
	}

	@Test
	public void domainInfoSerializedAloneKeepsItsDomain() throws Exception {
		DomainInfoImpl info = (DomainInfoImpl) loadServerTree(domainsConf()).getDomainInfo("Science", Locale.FRENCH);
		info.setDisplayName("Sciences");
		DomainInfoImpl read = (DomainInfoImpl) AccountSettingsTest.copy(info);
		assertEquals("Sciences", read.getDisplayName());
		assertTrue(read.getQueryableAttributes() != null);
	}
}

package calrevik.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

/**
 * <p>
 * The settings of a client application, read from its client properties file:
 * where the server is (host, port, binding name), the login used before the
 * user logs in, the RMI SSL settings, the cluster stop words file, the name of
 * the application's subdomain of the system domain and how many of its
 * subdomains are shown.
 * </p>
 * A relative stop words file is taken from the folder of the properties file.
 */
public class ClientConfig
{
	private Properties properties = new Properties();
	private File base;

	/**
	 * Reads the client properties file.
	 */
	public ClientConfig(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		base = file.getAbsoluteFile().getParentFile();
	}

	/** The server's host, 127.0.0.1 by default. */
	public String getHost()
	{
		return properties.getProperty("calrevik.client.host", "127.0.0.1").trim();
	}

	/** The port of the server's RMI registry, 1099 by default. */
	public int getPort()
	{
		return Integer.parseInt(properties.getProperty("calrevik.client.port", "1099").trim());
	}

	/** The name the server's RmiApi is bound under, calrevik.RmiApi by default. */
	public String getServerPath()
	{
		return properties.getProperty("calrevik.client.serverPath", "calrevik.RmiApi").trim();
	}

	/** The login used before the user logs in. */
	public String getDefaultLoginName()
	{
		return properties.getProperty("calrevik.client.defaultLogin");
	}

	/** The password of the default login. */
	public String getDefaultPassword()
	{
		return properties.getProperty("calrevik.client.defaultPassword");
	}

	public boolean isSslEnabled()
	{
		return Boolean.valueOf(properties.getProperty("calrevik.client.rmi.sslEnabled", "false").trim()).booleanValue();
	}

	public String getSslKeyStore()
	{
		return properties.getProperty("calrevik.client.rmi.sslKeyStore");
	}

	public String getSslKeyStorePassword()
	{
		return properties.getProperty("calrevik.client.rmi.sslKeyStorePassword");
	}

	/**
	 * Opens the cluster stop words file (one word a line, # starts a comment);
	 * without one, there are no stop words.
	 */
	public Reader getStopwordsReader() throws IOException
	{
		String name = properties.getProperty("calrevik.client.stopwords");
		if (name == null)
			return new StringReader("");
		File file = new File(name);
		if (!file.isAbsolute())
			file = new File(base, name);
		return new FileReader(file);
	}

	/** The name of the application's subdomain of the system domain. */
	public String getDomainName()
	{
		return properties.getProperty("calrevik.client.domain");
	}

	/** How many subdomains of the application's domain are offered, 20 by default. */
	public int getMaxSubDomains()
	{
		return Integer.parseInt(properties.getProperty("calrevik.client.maxSubDomains", "20").trim());
	}
}

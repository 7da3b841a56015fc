/*
 * Builds the client's configuration, a Properties table, from a caller's table or from a
 * properties file read relative to a base URL. It can also read a serialized DomainConfig from a
 * stream or a local file. Building from a caller's table splits keys by the two translation
 * prefixes into separate tables and installs them, with the full table, in the ResourceBundle
 * resource manager. Static helpers parse boolean and integer settings and throw
 * IllegalArgumentException with a localized message on bad input.
 */
package calrevik.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

import calrevik.data.DataConstants;
import calrevik.data.DomainConfig;
import calrevik.ui.Calrevik;


public class ClientConfig
{
	/**
	 * Name of the serialized domain dump, resolved against the base URL when the URL constructor
	 * is asked to restore.
	 */
	public static final String dumpedDomainsFile = "dumpedDomains.ser";

	/**
	 * Table that getProperty reads from; it is set only after a constructor's loading or reading
	 * steps have succeeded.
	 */
	protected Properties properties;

	/**
	 * Keys starting with this prefix go, with the prefix removed, into the attribute translation
	 * table.
	 */
	public static final String attributeTranslationPrefix = "AttributeTranslation.";
	public static final String domainTranslationPrefix = "DomainTranslation.";

	private static String [] trueValues = new String[] {
		"true", "on", "yes", "ok", "agree", "on"
	};

	private static String [] falseValues = new String[] {
		"false", "off", "no", "cancel", "disagree", "off"
	};


	/**
	 * Uses the document base reported by the Calrevik object as the directory for both files.
	 */
	public ClientConfig(Calrevik calrevik, boolean restore)
		throws ConfigException
	{
		this( calrevik.getDocumentBase(), restore );
	}
	public ClientConfig(URL base, boolean restore)
		throws ConfigException
	{
		initializeConstants();
		this.properties = loadProperties( base, "localizedClientSideProps.conf" );

		// The dump is opened from the same base URL as the properties file; a failure here aborts
		// construction with ConfigException.
		if( restore )
			readDomains( openStream( base, dumpedDomainsFile ) );
	}

	/**
	 * Any IOException from opening or reading the file is reported as ConfigException naming the
	 * file.
	 */
	public ClientConfig(File in, Properties clientSideConfig)
		throws ConfigException
	{
		try
		{
			InputStream input = new FileInputStream(in);

			readDomains( input );
			input.close();
		}
		catch( IOException e )
		{
			throw new ConfigException( ResourceBundle.getMessage("ConfigClient.PbDumpedDomain") + " " + in );
		}

		properties = clientSideConfig;
	}

	public static void restoreDomains(File in)
		throws ConfigException
	{
		// The new instance is not kept; the call only reads the file and throws ConfigException if
		// that fails.
		new ClientConfig( in, new Properties() );
	}

	public ClientConfig(Properties props)
		throws ConfigException
	{
		// Cloning means keys later added to or removed from the caller's table do not show up
		// here.
		properties = (Properties) props.clone();
		applyTranslations();
		initializeConstants();
	}

	public String getProperty(String key)
	{
		return properties.getProperty( key );
	}

	public static boolean parseBoolean(String value)
		throws IllegalArgumentException
	{
		if( value == null )
			throw new IllegalArgumentException( ResourceBundle.getMessage("Config.NullValue") );

		// Matching ignores case, so "YES" or "On" give true; a value in neither list, such as
		// "maybe", throws.
		for( int i = 0; i < trueValues.length; i++ )
			if( value.equalsIgnoreCase(trueValues[i]) )
				return true;

		for( int i = 0; i < falseValues.length; i++ )
			if( value.equalsIgnoreCase(falseValues[i]) )
				return false;

		throw new IllegalArgumentException( ResourceBundle.getCompoundMessage("Config.UnknownBooleanValue", new Object[] { value }) );
	}

	public static int parseNonNegativeInt(String value)
		throws IllegalArgumentException
	{
		if( value == null )
			throw new IllegalArgumentException( ResourceBundle.getMessage("ConfigClient.IntNullValue") );

		int number;
		try {
			// Leading zeros are accepted ("007" gives 7); an empty string or a value outside int
			// range throws NumberFormatException, rethrown below.
			number = Integer.parseInt( value );
		} catch( NumberFormatException e ) {
			throw new IllegalArgumentException( ResourceBundle.getCompoundMessage("ConfigClient.UnknownIntValue", new Object[] { value }) );
		}

		if( number < 0 )
			throw new IllegalArgumentException( ResourceBundle.getCompoundMessage("ConfigClient.InvalidIntValue", new Object[] { value }) );

		return number;
	}

	public static int parsePositiveInt(String value)
		throws IllegalArgumentException
	{
		// "0" passes the non-negative check and is rejected by the test below; negatives never
		// reach it.
		int number = parseNonNegativeInt( value );

		if( number <= 0 )
			throw new IllegalArgumentException( ResourceBundle.getMessage("ConfigClient.ZeroIntValue") );

		return number;
	}


	// Reads the serialized domain configuration; the object itself is not kept.
	private void readDomains(InputStream input)
		throws ConfigException
	{
		DomainConfig dc;

		try
		{
			ObjectInputStream obj = new ObjectInputStream( input );
			dc = (DomainConfig) obj.readObject();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw new ConfigException( ResourceBundle.getMessage("ConfigClient.PbRestoringDomain") + " " + e );
		}

	}


	private void applyTranslations()
	{
		Properties attrTempTable = new Properties();
		Properties domTempTable = new Properties();

		Enumeration list = properties.propertyNames();
		while( list.hasMoreElements() )
		{
			String key = (String) list.nextElement();

			// For example "AttributeTranslation.name" is stored under "name"; no key can match
			// both prefixes.
			if( key.startsWith(attributeTranslationPrefix) )
				attrTempTable.put( key.substring(attributeTranslationPrefix.length()), properties.getProperty(key) );

			if( key.startsWith(domainTranslationPrefix) )
				domTempTable.put( key.substring(domainTranslationPrefix.length()), properties.getProperty(key) );
		}

		ResourceBundle.getResourceManager().setAttributeTranslationTable( attrTempTable );
		ResourceBundle.getResourceManager().setDomainTranslationTable( domTempTable );
		// The whole table, prefixed keys included, serves as the language table.
		ResourceBundle.getResourceManager().setLanguageTranslationTable( properties );
	}


	private Properties loadProperties(URL directory, String file)
		throws ConfigException
	{
		Properties properties = new Properties();

		try
		{
			InputStream stream = openStream( directory, file );
			properties.load( stream );
			stream.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
			throw new ConfigException( ResourceBundle.getMessage("NoPropertiesFile") + " " + file );
		}

		return properties;
	}

	private InputStream openStream(URL directory, String file)
		throws ConfigException
	{
		URL URLFile = null;
		InputStream stream = null;

		try
		{
			URLFile = new URL(directory, file);

			URLConnection URLconn = URLFile.openConnection();

			// The caller owns the returned stream and must close it.
			stream = new BufferedInputStream(URLconn.getInputStream());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			throw new ConfigException( ResourceBundle.getMessage("NoPropertiesFile") + " " + file );
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new ConfigException( ResourceBundle.getMessage("NoPropertiesFile") + " " + file );
		}

		return stream;
	}

	private static void initializeConstants()
	{
		DataConstants.initializeLocalizedConstants();
	}
}

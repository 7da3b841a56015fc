/*
 * Builds a BackendInfo from a backend's Properties configuration. loadBackendInfo reads each key
 * and hands the harder ones to private parse helpers, which report bad values to the
 * BackendInfoErrorHandler and keep a default. It then copies keys starting with "client" into a
 * separate Properties and passes everything to DataFactory.createBackendInfo. The static
 * lastLocation is shared by all calls and advances on each one.
 */
package calrevik.data;

import java.awt.Point;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import calrevik.util.PropsUtil;

/**
 *	Factory for <code>BackendInfo</code> objects.
 */
public class BackendInfoFactory
{
	/**
	 * Keep track of the location of the last position of an <code>BackendInfo</code> object.
	 * This is necessary to generate new (arbitrary) locations when backend proxies don't
	 * define this info.
	 */
	private static Point lastLocation = new Point(-180, 85);

	/**
	 * Values accepted by the "authenticationMode" property, compared case-insensitively and mapped
	 * to the matching BackendInfo int constants.
	 */
	public static final String DEFAULT_ACCOUNT_AUTH_MODE="default_account";
	public static final String USER_ACCOUNT_AUTH_MODE="user";
	public static final String BOTH_ACCOUNT_AUTH_MODE="user_and_default_account";

	/**
	 * Load backend parameters from the calreVik native/proxy properties configuration.
	 * <p>
	 *
	 * @return A <code>BackendInfo</code> object containing the configuration
	 * info for the backend whose properties configuration is provided.
	 */
	public static BackendInfo loadBackendInfo(Properties props, String url, BackendInfoErrorHandler errHandler)
	{
		BackendInfo config = null;
		boolean supportsLogin = false,
			duplicatesAllowed = true;
		String duplicateKey = "",
			ugrLabel = "";
		int authenticationMode = BackendInfo.DEFAULT_ACCOUNT_AUTH_MODE;
		URL homeUrl = null;
		String trusted = "";
		String translationLanguage = "";
		String locString = props.getProperty("location");

		Point location = parseLocation(locString);

		String image = props.getProperty("image");
		if (image == null)
		{
			// Without an "image" property, the display name extracted from the backend url is used
			// instead.
			image = DomainConfig.extractDisplayName( url);
		}

		supportsLogin = parseSupportsLogin(props, errHandler, url);
		authenticationMode = parseAuthenticationMode(props, errHandler, url);

		duplicatesAllowed = parseDuplicate(props, errHandler, url);

		duplicateKey = props.getProperty("duplicateKey","");

		ugrLabel = props.getProperty("modificationKey","");

		String home = props.getProperty("home");

		trusted = props.getProperty("trusted","");

		translationLanguage = props.getProperty("translationLanguage","");
		/** For backward compatibility, we check the "queryLanguage" **/
		if ("".equals(translationLanguage))
		{
			// "queryLanguage" is read only when "translationLanguage" is absent or empty.
			translationLanguage = props.getProperty("queryLanguage","");
		}

		homeUrl = parseHomeUrl(home);
		
		Properties customProps = new Properties();
		for (Enumeration e = props.keys() ; e.hasMoreElements() ;) 
		{
		 	String key = (String)e.nextElement();
		 	// Properties.keys() lists only entries stored in this table, not its defaults; a key
		 	// such as "clientTheme" is copied, while "theme" is not.
		 	if ( key.startsWith("client") ) 
			{
				String value = props.getProperty(key);
				customProps.put(key, value);
			}
		}

		config = DataFactory.createBackendInfo(
			supportsLogin,
			authenticationMode,
			duplicatesAllowed,
			duplicateKey,
			ugrLabel,
			location,
			homeUrl,
			trusted,
  			image,
			translationLanguage,
			customProps);
		return config;
	}

	
	private static boolean parseSupportsLogin(Properties props, BackendInfoErrorHandler errHandler, String url)
	{
		boolean result = false;
		String supportsLoginStr = props.getProperty("supportsLogin");
		try
		{
			if (supportsLoginStr != null)
			{
				// If PropsUtil.isTrue throws IllegalArgumentException, the handler is told and the
				// result stays false.
				result = PropsUtil.isTrue(supportsLoginStr);
			}
		}
		catch (IllegalArgumentException e)
		{
			errHandler.handle("supportsLogin", url, e);
		}
		return result;
	}

	
	private static int parseAuthenticationMode(Properties props, BackendInfoErrorHandler errHandler, String url)
	{
		int authenticationMode = BackendInfo.DEFAULT_ACCOUNT_AUTH_MODE;

		String authenticationModeStr = props.getProperty("authenticationMode");
		String modeString = DEFAULT_ACCOUNT_AUTH_MODE;
		
		
		// With no "loginName", the default becomes "user"; an explicit "authenticationMode" still
		// overrides it.
		String userNm=props.getProperty("loginName");
		if(userNm==null){
			modeString=USER_ACCOUNT_AUTH_MODE;
			authenticationMode=BackendInfo.USER_ACCOUNT_AUTH_MODE;
		}
		try
		{
			if (authenticationModeStr != null)
			{
				modeString = authenticationModeStr.toLowerCase().trim();
			}
		}
		catch (IllegalArgumentException e)
		{
			errHandler.handle("authenticationMode", url, e);
		}
		if(modeString.equalsIgnoreCase("default_account"))
		{
			authenticationMode = BackendInfo.DEFAULT_ACCOUNT_AUTH_MODE;
		}
		else if(modeString.equalsIgnoreCase("user"))
		{
			authenticationMode = BackendInfo.USER_ACCOUNT_AUTH_MODE;
		}
		else if(modeString.equalsIgnoreCase("user_and_default_account"))
		{
			authenticationMode = BackendInfo.BOTH_ACCOUNT_AUTH_MODE;
		}
		else
		{
			// For an unknown value such as "admin", the handler is notified and the earlier
			// default is returned: USER_ACCOUNT_AUTH_MODE when no loginName is set, otherwise
			// DEFAULT_ACCOUNT_AUTH_MODE.
			errHandler.handle("authenticationMode", url, new IllegalArgumentException("Unknown value:" + modeString));
		}

		return authenticationMode;
	}

	
	private static boolean parseDuplicate(Properties props, BackendInfoErrorHandler errHandler, String url)
	{
		boolean result = true;
		String duplicateString = props.getProperty("duplicate");
		try
		{
			if (duplicateString != null)
			{
				// On an IllegalArgumentException the result keeps its default of true.
				result = PropsUtil.isTrue(duplicateString);
			}
		}
		catch (IllegalArgumentException e)
		{
			errHandler.handle("duplicate", url, e);
		}
		return result;
	}

	
	private static URL parseHomeUrl(String homeUrlStr)
	{
		URL result = null;
		try
		{
			// A missing or malformed "home" value falls back to the fixed default URL below.
			result = new URL(homeUrlStr);
		}
		catch (MalformedURLException e1)
		{
			try
			{
				result = new URL("http://www.vendor.example");
			}
			catch (MalformedURLException e2)
			{
			}
		}
		return result;
	}


	
	private static Point parseLocation(String locString)
	{
		// The generated point is taken before the string is checked, so the shared grid advances
		// even when a valid location is given.
		Point location = nextLocation();
		if (locString == null)
		{
			return location;
		}
		
		/**
		 * Extract x, y values from location property value.
		 */
		int index = locString.indexOf(',');
		if (index == -1)
		{
			return location;
		}

		// For example, "45,-120" gives Point(-120, 45). Spaces such as "45, -120" make parseInt
		// fail, and the generated point is returned.
		try
		{
			// The value is written as "y,x".
			location = new Point( Integer.parseInt(locString.substring(index+1)),
				Integer.parseInt(locString.substring(0, index)));
		}
		catch (NumberFormatException e)
		{
			// Do nothing, return default location.
		}
		
		return location;
	}


	/**
	 * Starting from (-180, 85), the first call returns (-175, 85). x then steps by 5 up to 175,
	 * and the next step to 180 wraps it to -175 and lowers y to 80, so each row holds 71 points. A
	 * copy is returned so that callers cannot move lastLocation.
	 */
	private static Point nextLocation()
	{
		// Generate a new location.
		// Generated points form a grid whose interval is regular.
		lastLocation.x += 5;
		if (lastLocation.x > 175)
		{
			lastLocation.x = -175;
			lastLocation.y -= 5;
		}
		return new Point(lastLocation.x, lastLocation.y);
	}

}

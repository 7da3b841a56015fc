package calrevik.securityapi.siteminder.server;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the various error messages mapped to their respective retcode
 * 
 */
class ErrorMessages {
	/**
	 * Keys are boxed return codes. The map is filled once in the static block and only read
	 * afterwards.
	 */
	private static Map messages = new HashMap(8);

	static {
		putMessage( -3, 			"The object was not connected. Please check that the Policy Server is running and that the Policy Server IP address and ports are correctly configured" );
		putMessage( -2, 			"The server did not respond in the specified time. Please check that the Policy Server is running" );
		putMessage( -1, 			"The operation failed" );
		putMessage( -50, 			"Internal error: the Resource Context Definition is invalid" );
		putMessage( -51,			"Internal error: The Realm Definition is invalid" );
		putMessage( -53,			"Internal error: The Session Definition is invalid" );
		putMessage( -55, 			"Internal error: The Attribute List is invalid" );
	}

	/**
	 * Return the Siteminder default error message for a given retcode, null if 
	 * it does not exist
	 * @param retCode
	 * @return The default error message.
	 */
	public static String getDefaultErrorMessage( int retCode ) {
		// Returns null for any code not registered below, such as 0 or 2. Callers add text only
		// when the result is non-null.
		return (String)messages.get(toKey( retCode ));
	}

	private static Object toKey( int retCode )
	{
		// Keys are boxed so that put and get compare codes by value.
		return new Integer( retCode );
	}

	private static void putMessage( int retCode, String message )
	{
		messages.put( toKey( retCode ), message );
	}
}

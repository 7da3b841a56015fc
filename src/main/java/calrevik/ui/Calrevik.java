package calrevik.ui;

import java.awt.Color;
import java.net.URL;

import calrevik.client.QueryControl;

/**
 *
 * Summary of functions required for user interaction.
 *
 */

public interface Calrevik {
	// instead of a user boolean decision, the user answered request automatically
	// with one of the following answers
	public static final int TRY_RECONNECTION_NOW = 1;
	/**
	 * These values, 1 and 2, overlap with the error codes below. The two series are separate code
	 * spaces and must not be mixed.
	 */
	public static final int FORCE_RECONNECTION = 2;

	// Misc errors that must be reported to the server
	public static final int CHANGE_PASSWORD_ERROR = 1;
	/**
	 * Codes for reportClientError. CHANGE_PASSWORD_ERROR shares the value 1 with
	 * TRY_RECONNECTION_NOW, so a bare int cannot tell the two apart.
	 */
	public static final int SETTINGS_SAVE_ERROR = 2;
	public static final int BG_QUERY_SAVE_ERROR = 3;
	public static final int BRUTAL_EXIT_USER_REQUEST = 4;

    /**
    *  To display a non sticky message;
    */
	abstract void msg(String s);


	/**
	*  To display a message;
	*/
	abstract void msg(String s, boolean sticky);
	/**
	 * Same as msg(s, sticky), with an explicit text color.
	 */
	abstract void msg(String s, boolean sticky, Color c);


	/* To display an error message immediately, without showing details; 
	*  might result in forced close due to hi-severity. Generally, this 
	*  should be attempted before omitting an err() message if possible.
	*/
	abstract void err(String msg);

	/*
      Report an error. Should be (generally) serious though not necessarily
      fatal. The server will be informed about this.
    */
	abstract void err(String msg, String details, 
		boolean severe, boolean sureMesg);

	/**
	* Handles a click on the given query icon.
	*/
	abstract void click(QueryIcon querySelected, String eventDetail);

    /**
    *  Return document base url.
    */
	abstract URL getDocumentBase();

	abstract void updateStatus();

	abstract void showDocument(URL url, String target);

	abstract void playSound(int soundIndex);

    /**
     * Returns name of client browser where application is running.
    */
	abstract String getBrowserName();


    /**
     * Returns the client browser version number.
     */
	abstract String getBrowserVersion();

	/**
	* Try to get a decision from the user; if not available to recover
	* automatically.
	* Answer == true means TRY_RECONNECTION;
	* else FORCE RECONNECTION.
	*/
	abstract boolean getUserDecision(int select);

	/**
	* Service to report non-fatal client-side error. 
	*/
	abstract void reportClientError(int code);

    /**
     * Rebuilds a QueryIcon from its serialized bytes, starting at startIndex.
     */
	abstract QueryIcon restoreQueryIcon(
		byte [] queryIconInput, int startIndex, 
		QueryControl qCtrl);


    /**
	 * @param key -
	 *            property search key you want to see.
	 * @return - property extracted form localeProperties or
	 *         System.getProperty(key, "") if not found. """ if you didn't
	 *         specify a value in config file.
	 *  
	 */
	abstract String getProperty(String key);

}

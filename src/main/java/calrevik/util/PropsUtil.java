package calrevik.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Provides method for reading/loading/saving property's files.
 *  
 */
public class PropsUtil {
	/**
	 * Lists the possible string literals representing the boolean value
	 * <code>true</code> . When adding new element in this list of literals be
	 * sure of the associated <code>FALSE_EQUIVALENT</code> value it may have.
	 * 
	 * <p>
	 * <b>Default </b> : <i>true,on,yes,ok,agree </i>.
	 * </p>
	 * 
	 * @see FALSE_EQUIVALENT
	 * @see isTrue(String)
	 */
	public static String[] TRUE_EQUIVALENT =
		{ "true", "on", "yes", "ok", "agree" };

	/**
	 * Lists the possible string literals representing the boolean value
	 * <code>false</code> . When adding new element in this list of literals be
	 * sure of the associated <code>TRUE_EQUIVALENT</code> value it may have.
	 * 
	 * <p>
	 * <b>Default </b> : <i>false,off,no,cancel,disagree </i>.
	 * </p>
	 * 
	 * @see TRUE_EQUIVALENT
	 * @see isTrue(String)
	 */
	public static String[] FALSE_EQUIVALENT =
		{ "false", "off", "no", "cancel", "disagree" };

	/**
	 * Takes the given line and tries to know if it is
	 * <code>true</code> or if it is <code>false</code> .
	 * 
	 * <p>
	 * The literal expressions indicating the boolean value <code>true</code> ,
	 * respectively <code>false</code> , are found in and are taken from the
	 * <code>TRUE_EQUIVALENT</code> , respectively
	 * <code>FALSE_EQUIVALENT</code> lists and are equivalent to
	 * <code>true</code> , respectively <code>false</code> .
	 * </p>
	 * <p>
	 * The given line is trimmed and compared ignoring case with the ones
	 * described in these lists.
	 * </p>
	 *  
	 * @param line
	 *            <code>String</code> containing the literal representation we
	 * want to take the boolean value for. Never <code>null</code>
	 * @return <code>true</code> if the given boolean literal is equivalent to
	 *         a boolean <code>true</code> , according to the
	 *         <code>TRUE_EQUIVALENT</code> list. <code>false</code> is
	 * returned if the given boolean literal is equivalent to a boolean
	 *         <code>false</code> , according to the <code>FALSE_EQUIVALENT</code>
	 *  list.
	 * @throws IllegalArgumentException
	 *             If the given object parameter <code>line</code> is
	 * <code>null</code> or if it is yet impossible to take a decision about
	 *             the boolean value from the <code>line</code> parameter,
	 *             according to the two lists of literal equivalent values.
	 * 
	 * @see TRUE_EQUIVALENT
	 * @see FALSE_EQUIVALENT
	 * @see ResourceBundle#getMessage(String)
	 */
	public static boolean isTrue(String line)
		throws IllegalArgumentException
	{
		// Checked before trim, so null gives IllegalArgumentException rather than
		// NullPointerException.
		if(line == null) {
			// Here no message determining the language to use for
			// informing the user ...
			// First we take advantage of the ResourceBundle itself
			// that might already be initialized.
			String msg =
				ResourceBundle.isInitialized()
					? ResourceBundle.getMessage("Config.NullValue")
					: "Null value to test for boolean value (true/false)";
			// The localized text is used only when a manager exists, since getMessage returns an
			// empty string otherwise.
			throw new IllegalArgumentException(msg);
		}
		// First trims the given 'object' String
		line = line.trim();
		// If tested 'object' String is within the
		// truly equivalent Strings : [true/on/yes/ok/agree]
		for (int i = 0; i < TRUE_EQUIVALENT.length; i++) {
			// The true list is searched first, so a literal present in both lists counts as true.
			if (line.equalsIgnoreCase(TRUE_EQUIVALENT[i])) {
				return true;
			}
		}
		// No 'true' so we test if it is a 'false' value
		// If tested 'object' String is within the
		// falsely equivalent Strings : [false/off/no/cancel/disagree]
		for (int i = 0; i < FALSE_EQUIVALENT.length; i++) {
			if (line.equalsIgnoreCase(FALSE_EQUIVALENT[i])) {
				return false;
			}
		}
		// If nothing found throws an exception
		String msg =
			ResourceBundle.isInitialized()
				? ResourceBundle.getCompoundMessage(
					"Config.UnknownBooleanValue",
					new Object[] { line })
				: "Unknown boolean value. Can't find if it is true or if it"
					+ " is false";
		// Example: " Yes " gives true and "OFF" gives false, while "1" or an empty string reaches
		// this throw.
		throw new IllegalArgumentException(msg);
	}

	/**
	 * Loads a property file <code>file</code> into the new or given
	 * <code>Properties</code> .
	 * 
	 * @param props
	 *            The already allocated <code>Properties</code> object
	 * ready to load property(ies) from the <code>property</code> file, or
	 *            <code>null</code> if a new <code>Properties</code>
	 * object is expected to be created.
	 * @param file
	 *            The full filename or the relative name from the current
	 * directory path.
	 * @return The new or updated <code>Properties</code>
	 * @throws ConfigException
	 *             If some input/output error occurred.
	 * 
	 * @see ResourceBundle#getMessage(String)
	 */
	public static Properties loadProperties(
		Properties props,
		String file)
		throws ConfigException {
		try {
			Properties oConfig = props;
			FileInputStream in = new FileInputStream(file);
			// A given props is filled in place and returned: keys in the file overwrite existing
			// ones, other keys stay. The file is opened first, so a missing file allocates
			// nothing.
			if (oConfig == null)
				oConfig = new Properties();
			oConfig.load(in);
			in.close();
			return oConfig;
		} catch (FileNotFoundException e) {
			// The file name goes into the exception so the caller can tell which file failed.
			String msg =
				ResourceBundle.isInitialized()
					? ResourceBundle.getMessage("Config.NoPropertyFound")
					: "Can't find property file.";
			throw new ConfigException(msg, file);
		} catch (IOException e) {
			String msg =
				ResourceBundle.isInitialized()
					? ResourceBundle.getMessage("Config.NoPropertyLoaded")
					: "Can't load property file.";
			throw new ConfigException(msg, file);
		}
	}

	/**
	 * Saves the given properties into a property file
	 * on the hard drive.
	 * 
	 * @param props
	 *            The <code>Properties</code> object ready to be
	 *            stored in the <code>property</code> file.
	 * @param path
	 *            The full filename or the relative name from the current
	 * directory path.
	 * @param des
	 *            The description associated to the <code>props</code> list.
	 * @throws ConfigException
	 *             If some input/output error occurred.
	 * 
	 * @see ResourceBundle#getMessage(String)
	 */
	public static void saveProperties(
		Properties props,
		String path,
		String des)
		throws ConfigException {
		try {
			if (des == null) {
				des = "";
			}
			// Opening truncates any existing file, so afterwards the file holds only the keys of
			// props.
			FileOutputStream fos = new FileOutputStream(path);
			props.store(fos, des);
			fos.close();
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException here means the path cannot be opened for writing, such as a
			// missing directory, yet it is reported with the not-found message.
			String msg =
				ResourceBundle.isInitialized()
					? ResourceBundle.getMessage("Config.NoPropertyFound")
					: "Can't find property file.";
			throw new ConfigException(msg, path);
		} catch (IOException ioe) {
			String msg =
				ResourceBundle.isInitialized()
					? ResourceBundle.getMessage("Config.NoPropertyWritten")
					: "Can't write to property file.";
			throw new ConfigException(msg, path);
		}
	}
	
	/**
	 * Parses the comma delimited string and store the result in a List
	 * @param str	Stringified list to be parsed
	 * @return	List of parsed elements of the String
	 */
	public static List parseList(String str) {
		ArrayList list = new ArrayList(3);
		// Only commas split; tokens are trimmed and empty ones dropped. Example: " a ,,b " gives
		// [a, b]; an empty string gives an empty list; null is not accepted.
		StringTokenizer tokenList = new StringTokenizer(str,",");
		while(tokenList.hasMoreTokens()) {
			list.add(tokenList.nextToken().trim());
		}
		return list;
	}
}

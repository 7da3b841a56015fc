/*
 * Loads the server message bundles the way server start-up does, then checks two formatted
 * messages. The loop asks java.util.ResourceBundle for every name in SERVER_FILE_NAME_LIST in
 * English; getBundle throws MissingResourceException when a bundle cannot be found, which fails
 * the test.
 */
package calrevik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The message bundles load as the server start-up loads them.
 */
public class ResourceBundleTest {

	@Test
	public void serverBundlesLoadAndFormatCompoundMessages() throws Exception {
		ResourceBundle.init(new ServerResourceManagerImpl());
		ResourceBundle.loadBundle("en");
		for (int i = 0; i < ServerResourceManagerImpl.SERVER_FILE_NAME_LIST.length; i++) {
			java.util.ResourceBundle.getBundle(ServerResourceManagerImpl.SERVER_FILE_NAME_LIST[i], java.util.Locale.ENGLISH);
		}
		// The placeholder is filled with the option name; the second message shows its value
		// inside quotes.
		assertEquals("Missing argument after option -d.",
				ResourceBundle.getCompoundMessage("MissingArgument", new Object[] { "-d" }));
		assertEquals("Unknown boolean value \"maybe\": it is neither true nor false.",
				ResourceBundle.getCompoundMessage("Config.UnknownBooleanValue", new Object[] { "maybe" }));
	}
}

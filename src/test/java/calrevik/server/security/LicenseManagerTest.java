/*
 * Tests LicenseManager's loading of signed, encrypted licences and its policy checks, with a key
 * made at run time by TestLicence. Each licence is built from policy lines of the form
 * kind:name:type:value, written to bytes and given to checkStartUpPermission with the key string,
 * and later checks read the policies that load left behind. The loaded policies and keys are
 * static state shared by all tests, so each test that reads policies installs its own licence
 * first. Refusals are checked by finding a bundle message inside the PermissionException's
 * message.
 */
package calrevik.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;

public class LicenseManagerTest {

    private static TestLicence licence;

    @BeforeClass
    public static void makeKey() throws Exception {
        // assertMessage looks message keys up through this bundle, so the English bundle is loaded
        // once before any test runs.
        ResourceBundle.init(new ServerResourceManagerImpl());
        ResourceBundle.loadBundle("en");
        // One key serves the whole class; a test that needs a licence of a foreign key makes a
        // second TestLicence.
        licence = new TestLicence();
    }

    @Test
    public void signedLicenceLoadsAndAnswers() throws Exception {
        // The loaded licence is whatever the test that ran before left, so this test installs the
        // default lines itself.
        licence.install(TestLicence.defaultLines());
        assertEquals("test customer", LicenseManager.getInformation("customerId"));
        // No information line names serverIP, so the answer is null.
        assertNull(LicenseManager.getInformation("serverIP"));
        LicenseManager.checkResourcePermission("SDK", "yes");
        // A check that passes returns normally: SDK is allowed the value yes, and expirationDate,
        // a startup line, passes a resource check with a null value.
        LicenseManager.checkResourcePermission("expirationDate", null);

        // the server loads its file without a key: the key set earlier is kept
        String[] lines = TestLicence.defaultLines();
        // Index 2 of defaultLines is the customerId information line.
        lines[2] = "information:customerId:string:second";
        // licence.write has just set this same key in CryptoKeys, so the one-argument load can
        // read the new file.
        LicenseManager.checkStartUpPermission(new ByteArrayInputStream(licence.write(lines)));
        assertEquals("second", LicenseManager.getInformation("customerId"));
    }

    @Test
    public void changedByteFailsSignature() throws Exception {
        byte[] file = licence.write(TestLicence.defaultLines());
        // The marker "<-- section -->" is 15 characters and is followed by a newline, so offset 16
        // is the first hex digit of the data and offset 20 is its fifth.
        int data = new String(file, "8859_1").indexOf("<-- section -->") + 20;
        // Swapping '0' and '1', and turning any other digit into '0', always changes the byte and
        // keeps it a hex digit.
        file[data] = (byte) (file[data] == '0' ? '1' : '0');
        assertRefused(file, licence.getKeyString(), "CryptoKeys.BadSignature");
        // a licence signed with another key
        assertRefused(new TestLicence().write(TestLicence.defaultLines()), licence.getKeyString(), "CryptoKeys.BadSignature");
    }

    @Test
    public void policiesRefuse() throws Exception {
        // A date in the past is refused as expired; a version line of 1.0 is refused as not
        // matching.
        assertRefused(licence.write(new String[] {"startup:expirationDate:date:2000-01-01"}), licence.getKeyString(), "Policy.Expired");
        assertRefused(licence.write(new String[] {"startup:serverVersion:version:1.0"}), licence.getKeyString(), "Policy.WrongVersion");

        // These three lines replace the default policies, so only these limits apply below.
        licence.install(new String[] {"resourceLimit:brokers:int:10", "resourceLimit:serverIP:ip:203.0.113.77",
                                      "resourceLimit:wrapperDeny.some.Wrapper:string:Yes"});
        LicenseManager.checkResourcePermission("brokers", "10");
        // The limit includes its value: 10 brokers pass, 11 are refused.
        assertRefused("brokers", "11", "Policy.LimitReached");
        LicenseManager.checkResourcePermission("serverIP", "203.0.113.77");
        assertRefused("serverIP", "127.0.0.1", "Policy.WrongAddress");
        // A missing address is refused like a wrong one.
        assertRefused("serverIP", null, "Policy.WrongAddress");
        assertRefused("wrapperDeny.some.Wrapper", "No", "Policy.WrongValue");
        // A wrapperDeny line binds only the wrapper it names; another wrapper has no policy and
        // passes.
        LicenseManager.checkResourcePermission("wrapperDeny.other.Wrapper", "No");
    }

    @Test
    public void malformedLinesRefused() throws Exception {
        String key = licence.getKeyString();
        // A line of three fields and a line with an empty value get the same message, so an empty
        // value counts as a missing field.
        assertRefused(licence.write(new String[] {"startup:expirationDate:date"}), key,
                      ResourceBundle.getCompoundMessage("LicenseManager.NoFields", new Object[] {new Integer(2)}));
        assertRefused(licence.write(new String[] {"resourceLimit:brokers:int:"}), key,
                      ResourceBundle.getCompoundMessage("LicenseManager.NoFields", new Object[] {new Integer(2)}));
        // A resource name the manager does not know makes the line unparsable.
        assertRefused(licence.write(new String[] {"resourceLimit:unknown:int:1"}), key, "LicenseManager.NoParse");
        assertRefused(licence.write(new String[] {"resourceLimit:brokers:int:ten"}), key, "Policy.NotInteger");
        // The same name under two kinds is refused as unparsable.
        assertRefused(licence.write(new String[] {"resourceLimit:brokers:int:1", "information:brokers:int:2"}), key,
                      "LicenseManager.NoParse");
    }

    @Test
    public void nothingLoadedRefuses() throws Exception {
        byte[] file = licence.write(TestLicence.defaultLines());
        // The static fields are set to null by reflection to stand for a manager with no licence
        // and no key; the old values come back in the finally block so later tests keep them.
        Object policies = swap(LicenseManager.class, "policies", null);
        Object secret = swap(CryptoKeys.class, "secretKey", null);
        Object pub = swap(CryptoKeys.class, "publicKey", null);
        try {
            // With no policies every resource check is refused.
            assertRefused("brokers", "1", "LicenseManager.NoPermission");
            // with no key set, the licence cannot be checked
            assertRefused(file, null, "CryptoKeys.NoKey");
            try {
                // Reading information is refused too, not answered with null.
                LicenseManager.getInformation("customerId");
                fail("information without a licence");
            } catch (PermissionException expected) {
            }
        } finally {
            swap(LicenseManager.class, "policies", policies);
            swap(CryptoKeys.class, "secretKey", secret);
            swap(CryptoKeys.class, "publicKey", pub);
        }
    }

    /** The licence is refused with the message of a bundle key, or with the given text. */
    private static void assertRefused(byte[] file, String keyString, String message) {
        try {
            // The two-argument load uses the given key; nothingLoadedRefuses passes null here.
            LicenseManager.checkStartUpPermission(new ByteArrayInputStream(file), keyString);
            // fail throws an AssertionError, which the catch below does not take, so an accepted
            // licence fails the test.
            fail("licence accepted");
        } catch (PermissionException e) {
            assertMessage(e, message);
        }
    }

    private static void assertRefused(String resourceName, String value, String messageKey) {
        try {
            LicenseManager.checkResourcePermission(resourceName, value);
            fail(resourceName + "=" + value + " accepted");
        } catch (PermissionException e) {
            assertMessage(e, messageKey);
        }
    }

    private static void assertMessage(PermissionException e, String message) {
        // A message without a space is taken as a bundle key and looked up, as with
        // "Policy.Expired"; one with a space is used as text.
        String expected = message.indexOf(' ') < 0 ? ResourceBundle.getMessage(message) : message;
        // indexOf("") is 0 for any string, so an empty expected text would match every message;
        // the length check refuses it.
        assertTrue(e.getMessage(), expected.length() > 0 && e.getMessage().indexOf(expected) >= 0);
    }

    /**
     * Reads and sets a static field by reflection, with a null receiver, and returns the old value
     * so the caller can put it back.
     */
    private static Object swap(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }
}

package calrevik.server.security;

import cryptix.util.core.Hex;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import calrevik.server.TrimmerLog;
import calrevik.util.ResourceBundle;

/*
Policy line format:

    policyLine ::= policy ':' resourceName ':' resourceType ':' resourceValue
    policy ::= 'startup' | 'resourceLimit' | 'information'
    resourceName ::= one of RESOURCE_NAMES, or a name starting with 'wrapperDeny.'
    resourceType ::= 'date' | 'int' | 'ip' | 'ipv6' | 'string' | 'version'
    resourceValue ::= a non-empty value

Comments are any lines beginning with '#'; empty lines are skipped.
*/

public class LicenseManager {

    //*************************************************************************
    // Constants
    //*************************************************************************

    public static final String EXPIRATION_DATE_RN     = "expirationDate";
    public static final String CUSTOMER_ID_RN         = "customerId";
    public static final String CLIENT_KEY_RN          = "clientKey";
    public static final String SERVER_ID_RN           = "serverId";
    public static final String SERVER_VERSION_RN      = "serverVersion";
    public static final String LICENSE_TYPE_RN        = "licenseType";
    public static final String SERVERIP_RN            = "serverIP";
    public static final String LOGGED_PERSISTENT_USERS_RN = "loggedPersistentUsers";
    public static final String LOGGED_SHARED_USERS_RN = "loggedSharedUsers";
    public static final String CREATED_PERSISTENT_ACCOUNTS_RN ="createdPersistentAccounts";
    public static final String CREATED_SHARED_ACCOUNTS_RN ="createdSharedAccounts";
    public static final String BROKERS_RN             = "brokers";
    /**
     * This is a prefix, not a full name: any resource name that starts with it is accepted.
     */
    public static final String WRAPPERDENY_RN         = "wrapperDeny.";
    public static final String WRAPPERLIBRARY_RN = "wrapperLibrary";
    public static final String WRAPPERCUSTOM_RN = "wrapperCustom";
    public static final String RELEASE_OPTIONS_WDK  = "WDK";
    public static final String RELEASE_OPTIONS_MLS  = "MLS";
    public static final String RELEASE_OPTIONS_SDK = "SDK";
    public static final String RELEASE_OPTIONS_SDS = "SDS";
    public static final String RELEASE_OPTIONS_LDAP = "LDAP";
    public static final String RELEASE_OPTIONS_LB   = "LB";
    public static final String RELEASE_TYPE_RN = "releaseType";
    public static final String ENTERPRISE_RELEASE_RV   = "2";


    /**
     * The names loadPolicies accepts, apart from the wrapperDeny prefix. If a name is missing
     * here, every license line that uses it fails to parse.
     */
    public static final String[] RESOURCE_NAMES = {
        EXPIRATION_DATE_RN, CUSTOMER_ID_RN, CLIENT_KEY_RN, SERVER_ID_RN, SERVER_VERSION_RN,
        LICENSE_TYPE_RN, SERVERIP_RN, LOGGED_PERSISTENT_USERS_RN, LOGGED_SHARED_USERS_RN,
        CREATED_PERSISTENT_ACCOUNTS_RN, CREATED_SHARED_ACCOUNTS_RN, BROKERS_RN, RELEASE_TYPE_RN,
        WRAPPERLIBRARY_RN, WRAPPERCUSTOM_RN, RELEASE_OPTIONS_WDK, RELEASE_OPTIONS_MLS,
        RELEASE_OPTIONS_SDK, RELEASE_OPTIONS_SDS, RELEASE_OPTIONS_LDAP, RELEASE_OPTIONS_LB};


    /**
     * ISO-8859-1 maps each byte to exactly one char, so the license bytes pass through the reader
     * unchanged.
     */
    protected static final String CHAR_ENCODING = "8859_1";

    //*************************************************************************
    // Class variables
    //*************************************************************************

    private static Hashtable<String, Policy> policies = null;

    //*************************************************************************
    // Public methods
    //*************************************************************************

    /**
     * Checks the signature of a license, decrypts its contents and loads its policies,
     * validating every startup policy.
     * @param is the stream containing the license.
     * @param keyString the key used to initialize {@link CryptoKeys}.
     * @throws PermissionException
     */
    public static void checkStartUpPermission(InputStream is, String keyString) throws PermissionException {
        // Order matters. The signature is verified over the hex text first, that text is then
        // decrypted, and only the plaintext is parsed into policies.
        Reader licReader = decryptToReader(checkLicenseIntegrity(is, keyString));
        loadPolicies(licReader);
    }
    public static void checkStartUpPermission(InputStream is) throws PermissionException {
        Reader licReader = decryptToReader(checkLicenseIntegrity(is));
        loadPolicies(licReader);
    }
    /**
     * Gets information from the license file
     * @param resourceName name of the resource
     * @return String the stored value
     * @throws PermissionException thrown when no license has been loaded
     */
    public static String getInformation(String resourceName) throws PermissionException {
    // policies stays null until a license has loaded without error.
    if (policies == null)
        throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoInformation"));

    Policy p = (policies.get(resourceName));
    // A resource with no policy in the license gives null, not an exception.
    if (p == null)
        return null;
    else return p.getLimit();
    }

    /**
     * Checks if checkValue is acceptable for the requested resourceName.
     * @param resourceName the name of the resource exactly how it is enforced in the license file.
     * @param checkValue the value that is being tested for compliance with the license permissions.
     * @throws PermissionException
     */
    public static void checkResourcePermission(String resourceName, String checkValue)
    throws PermissionException
    {

    if (policies == null) // in case something on the server calls this without a policy...
        throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoPermission"));

    Policy p = (policies.get(resourceName) );
    // A resource the license does not mention is unrestricted, and the method returns without
    // error.
    if (p!=null) {
        if(checkValue!=null) p.validate(checkValue);
        else {
        // if we use a Policy that specifies no particular value, use the current system
        // value as the "checkValue". (e.g. for a license re-check)
        String currentValue = p.getCurrentValue();
        // If no value was passed and no current value can be read, the check fails rather than
        // passing.
        if (currentValue==null)
            throw new PermissionException(ResourceBundle.getCompoundMessage("LicenseManager.InvalidPermission",
                                                        new Object[] {resourceName}));
        p.validate(currentValue);
        }
    }
    }

    /**
     * Decrypts a hex encoded wrapper license.
     * @param wrapperLicense the hex encoded license bytes
     * @return the decrypted license, or null if decryption failed
     */
    public static String decryptWrapperLicense(byte[] wrapperLicense) {
        byte[] b;

        byte[] decryptedKey;

        b = Hex.fromString(new String(wrapperLicense));

        try {
        // Any failure during decryption becomes a null result, so callers have to test for null.
        decryptedKey = CryptoKeys.decrypt(b,false);
        } catch (Exception e) {
            // return a null if there was an exception
            return null;
        }
        return new String(decryptedKey);
    }

    //*************************************************************************
    // Protected methods
    //*************************************************************************

    protected static String checkLicenseIntegrity(InputStream is)
    throws PermissionException
    {
        return checkLicenseIntegrity(is, null);
    }

    /**
     * Checks the signature of the License.
     * The stream must contain a hex signature between the "&lt;-- begin --&gt;" and
     * "&lt;-- section --&gt;" marks, and the signed data between the "&lt;-- section --&gt;"
     * and "&lt;-- end --&gt;" marks, read with the 8859_1 encoding.
     * <br>This method:
     * <OL>
     * <LI>reads the sign and the data</LI>
     * <LI>initializes the {@link CryptoKeys} with the given key.</LI>
     * <LI>checks signature and raises an error in case of wrong signature</LI>
     * </OL>
     * @param is the stream containing the license.
     * @param keyString the key used to initialize {@link CryptoKeys}, may be <code>null</code>.
     * @return the signed data.
     * @throws PermissionException if the license cannot be read or its signature is invalid.
     */
    protected static String checkLicenseIntegrity(InputStream is, String keyString)
    throws PermissionException
    {
    String sign = null, data = null;
    BufferedReader reader = null;

        try {
            // Both sections are read from one stream. The first pass consumes lines up to and
            // including "<-- section -->", so the reader is reset to the start to let the second
            // pass find that marker again.
            reader = new BufferedReader(new InputStreamReader(is, CHAR_ENCODING));
            reader.mark(1);
            sign = readSection("<-- begin -->", "<-- section -->", reader);
            reader.reset();
            data = readSection("<-- section -->", "<-- end -->", reader);
            reader.close();
        } catch (UnsupportedEncodingException uee) {
            throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoParse") + ResourceBundle.getMessage("Server.Caught") + " " + uee);
        } catch (IOException ioe) {
            throw new PermissionException(ResourceBundle.getMessage("LicenseManager.WrongFormat") + ioe);
        } catch (NullPointerException npe) {
            throw new PermissionException(ResourceBundle.getMessage("LicenseManager.WrongFormat") + npe);
        }

        // Runs before verification because the signature check uses the initialized keys. A null
        // keyString is passed on as is.
        CryptoKeys.initialize(keyString);

    byte[] sginBytes = null;
    try {
        sginBytes = Hex.fromString(sign);
    // A sign section that is not valid hex gives null and is rejected as an invalid license.
    if (sginBytes==null)
    throw new PermissionException(ResourceBundle.getMessage("LicenseManager.InvalidLicense"));

        CryptoKeys.verifySignature(data.getBytes(), sginBytes);

    } catch (IllegalArgumentException e) {
        throw new PermissionException(ResourceBundle.getMessage("LicenseManager.InvalidLicense") + ResourceBundle.getMessage("Server.Caught") + e);
    } catch (PermissionException e) {
        throw new PermissionException(ResourceBundle.getMessage("LicenseManager.InvalidLicense") + ResourceBundle.getMessage("Server.Caught") + e);
    }
        // The returned data is still the hex text of the encrypted license; decryptToReader
        // decodes and decrypts it.
        return data;
    }

    private static Reader decryptToReader(String expansion)
    throws PermissionException {
    byte[] dePadded = null;
    try {
        dePadded = CryptoKeys.decrypt(Hex.fromString(expansion),true);
    } catch (PermissionException e) {
        // The original cause is dropped; only the NoDecrypt message is reported.
        throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoDecrypt"));
    }

        try {
            return new InputStreamReader(new ByteArrayInputStream(dePadded),CHAR_ENCODING);
        } catch (UnsupportedEncodingException e) {
            TrimmerLog.dumpException(e);
            throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoParse") +ResourceBundle.getMessage("Server.Caught") + e);
        }
    }

    private static void loadPolicies(Reader licReader)
    throws PermissionException // if anything is wrong with the license contents
    {
        // This local table shadows the static field. The field is assigned only after every line
        // is accepted, so a license with any bad line leaves the previously loaded policies, or
        // null, in place.
        Hashtable<String, Policy> policies = new Hashtable<String, Policy>(0);
        // parse the file and get a handler for each Policy
        LineNumberReader  lineReader = new LineNumberReader(licReader);
        String line;

        do {
            try {
                line = lineReader.readLine();
                if (line==null) break; // EOF

                line = line.trim();
                // Lines are trimmed first, so indented comments are also skipped. A '#' anywhere
                // other than the first character stays part of the line.
                if (line.indexOf('#') == 0 || (line.length() == 0)) continue; // skip comments, empty lines, etc.

            // policyLine ::= policy ':' resourceName ':' resourceType ':' resourceValue
            String policyTypeString,  resourceName, resourceType, resourceValue;
            int       firstIndex, nextIndex;

            try {
                // The line is split at its first three colons, so the value may itself contain
                // colons. For example, "resourceLimit:brokers:int:5" gives "resourceLimit",
                // "brokers", "int" and "5". A missing colon makes indexOf return -1 and substring
                // throw, and that is reported below as missing fields.
                firstIndex = line.indexOf(':');
                policyTypeString = line.substring(0,firstIndex).trim();

                nextIndex = line.indexOf(':',firstIndex+1);
                resourceName = line.substring(firstIndex+1,nextIndex).trim();

                firstIndex = line.indexOf(':',nextIndex+1);
                resourceType =line.substring(nextIndex+1,firstIndex).trim();

                resourceValue = line.substring(firstIndex+1,line.length()).trim();

                if ( ( resourceValue==null) || (resourceValue.equals("")) )
                    throw new Exception("empty resourceValue"); // get us out of the next exception handler
            }
            catch (Exception e) {
            // a line without the expected fields cannot be parsed
            throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoParse")+" " +
                        ResourceBundle.getCompoundMessage("LicenseManager.NoFields", new Object[] {  new Integer(lineReader.getLineNumber()) } ));
            }

            if (!isKnownResourceName(resourceName)) { // only known resource names are accepted
                throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoParse")+" " +
                            ResourceBundle.getCompoundMessage("LicenseManager.InvalidResourceName",
                                  new Object[] {  resourceName, line, new Integer(lineReader.getLineNumber()) } ));
            }

            Policy newPolicy = null;
            // Type names are matched exactly and are case-sensitive. An unknown type leaves
            // newPolicy null and is rejected below.
            if ( resourceType.equals("date")) {
                newPolicy = new ExpiryDatePolicy(resourceName, resourceValue);
            }
            if ( resourceType.equals("int")) {
                newPolicy= new IntegerLimitPolicy(resourceName, resourceValue);
            }
            if ( resourceType.equals("ip")) {
                newPolicy = new Ipv4AddressPolicy(resourceName, resourceValue);
            }
        if ( resourceType.equals("ipv6")) {
                newPolicy = new Ipv6AddressPolicy(resourceName, resourceValue);
            }
            if ( resourceType.equals("string")) {
                newPolicy = new StringPolicy(resourceName, resourceValue);
            }
            if ( resourceType.equals("version")) {
                newPolicy = new VersionPolicy (resourceName, resourceValue);
            }

            if (newPolicy == null) {
                System.out.println("LicenseManager.loadPolicyHandlers() resourceType="+resourceType);
                throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoParse")+" " +
                            ResourceBundle.getCompoundMessage("LicenseManager.InvalidResourceType",
                                  new Object[] {  resourceType, line, new Integer(lineReader.getLineNumber()) } ));
            }
            // The policy word is checked only after the name and type. A line with several faults
            // therefore reports the first failing check in this order: fields, name, type, policy,
            // duplicate.
            if ( ! ( policyTypeString.equals("startup")
             || (policyTypeString.equals("resourceLimit"))
                 || (policyTypeString.equals("information")))  ) {
                throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoParse")+" "
                + ResourceBundle.getCompoundMessage("LicenseManager.InvalidPoliceType",
                                  new Object[] {  policyTypeString, line, new Integer(lineReader.getLineNumber()) } ) );
            }

            // A resource may appear only once, even if the second line uses a different policy
            // word.
            if (policies.containsKey(resourceName)) {
                throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoParse")+" " +
                ResourceBundle.getCompoundMessage("LicenseManager.DuplicatePolicy",
                     new Object[] {  resourceName, line,  new Integer(lineReader.getLineNumber()) } ) );
            }

            // The policy is stored before its startup check. If that check throws, the whole local
            // table is discarded.
            policies.put(resourceName, newPolicy);

                // Only startup policies are validated at load time. resourceLimit policies are
                // checked later through checkResourcePermission, and information policies are only
                // read through getInformation.
                if (policyTypeString.equals("startup")) {

            // pull in the current value from the handler using Policy.getCurrentValue()
            String currentValue  = newPolicy.getCurrentValue();
            if (currentValue==null) {
                throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoParse")+" " +
                            ResourceBundle.getCompoundMessage("LicenseManager.NoEval",
                                  new Object[] {  resourceType, line, new Integer(lineReader.getLineNumber()) } ));
            }
                    newPolicy.validate(currentValue);
                }
            }
            catch (IOException ioeE) {
                TrimmerLog.dumpException(ioeE);
                throw new PermissionException(ResourceBundle.getMessage("LicenseManager.NoParse") +" "+ ResourceBundle.getMessage("Server.Caught")+" " + ioeE + " " +ResourceBundle.getMessage("Server.atLine")+ lineReader.getLineNumber() );
            }
        }
        while (line != null);

        // Save policies
        LicenseManager.policies = policies;
    }

    private static boolean isKnownResourceName(String resourceName)
    {
        // The comparison is case-sensitive, and any name that starts with the wrapperDeny prefix
        // is accepted with no further check.
        if ( resourceName.startsWith(WRAPPERDENY_RN) )
            return true;
        for ( int i = 0; i < RESOURCE_NAMES.length; i++)
        if ( resourceName.equals(RESOURCE_NAMES[i]) )
        return true;

        return false;
    }

    /**
     * Skips lines until one equals marker1 exactly, with no trimming. It then joins the following
     * lines without separators until a line equals marker2; for example, lines "ab" and "cd" give
     * "abcd". Neither marker is included. If the stream ends first, readLine returns null and the
     * equals call throws NullPointerException.
     */
    private static String readSection(String marker1, String marker2, BufferedReader inReader)
        throws IOException
    {
    String line = inReader.readLine();
    String section = "";

    while ( !(line.equals(marker1)) ){ // skip to marker1
        line = inReader.readLine();
        }
        line = inReader.readLine();
        while ( !(line.equals(marker2))){
        if (section != null) {
                section += line;
            }
        else {
                    section = line;
            }
            line = inReader.readLine();
        }
    return section;
    }
}

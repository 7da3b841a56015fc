package calrevik.server.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import cryptix.provider.rsa.BaseRSAKeyPairGenerator;
import cryptix.provider.rsa.SHA1_RSA_PKCS1Signature;
import cryptix.util.core.Hex;
import xjava.security.interfaces.RSAKey;

import calrevik.util.GlobalConfig;

/**
 * Test licences: a key made at run time, and licences signed and encrypted with it in the
 * format LicenseManager reads. Writing a licence sets this key in CryptoKeys for the process.
 */
public class TestLicence {

    /**
     * The hex CAST5 key, the RSA modulus and the public exponent, joined by ':'; getKeyString
     * hands it to the reader.
     */
    private final String keyString;
    private final KeyPair rsa;

    /** Makes a new key: a 128-bit CAST5 key and a 1024-bit RSA key pair. */
    public TestLicence() {
        // A 16-byte CAST5 key, filled from SecureRandom so each instance has a key of its own.
        byte[] cast5 = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(cast5);
        BaseRSAKeyPairGenerator generator = new BaseRSAKeyPairGenerator();
        generator.initialize(1024, random);
        rsa = generator.generateKeyPair();
        RSAKey pub = (RSAKey) rsa.getPublic();
        // Each part is in base 16. The 16 key bytes give 32 hex digits, so the string reads "<32
        // hex digits>:<modulus>:<exponent>".
        keyString = Hex.toString(cast5) + ":" + pub.getModulus().toString(16) + ":" + pub.getExponent().toString(16);
    }

    /** The key string to give to LicenseManager.checkStartUpPermission(stream, keyString) or CryptoKeys.initialize. */
    public String getKeyString() {
        return keyString;
    }

    /**
     * Lines of a licence that lets the server start and work: it ends in a year and covers the
     * product version; customerId, licenseType, serverId; limits of 100 brokers and logged users,
     * 1000 created accounts and wrappers; SDK yes.
     */
    public static String[] defaultLines() {
        // The expiry is a year from the time the licence is written, so the default licence is
        // still in force whenever the tests run.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        return new String[] {
            "startup:expirationDate:date:" + new SimpleDateFormat(ExpiryDatePolicy.DATE_FORMAT).format(nextYear.getTime()),
            "startup:serverVersion:version:" + GlobalConfig.getProductVersion(),
            "information:customerId:string:test customer",
            "information:licenseType:string:test",
            "information:serverId:string:test server",
            "resourceLimit:brokers:int:100",
            "resourceLimit:loggedPersistentUsers:int:100",
            "resourceLimit:loggedSharedUsers:int:100",
            "resourceLimit:createdPersistentAccounts:int:1000",
            "resourceLimit:createdSharedAccounts:int:1000",
            "resourceLimit:wrapperLibrary:int:1000",
            "resourceLimit:wrapperCustom:int:1000",
            "resourceLimit:SDK:string:yes"};
    }

    /** The licence file holding the given policy lines, signed and encrypted with this key. */
    public byte[] write(String[] lines) throws Exception {
        StringBuffer text = new StringBuffer("# test licence\n");
        for (int i = 0; i < lines.length; i++)
            text.append(lines[i]).append('\n');
        // Writing a licence replaces the process-wide key with this instance's key, before
        // encrypting, so encrypt uses it.
        CryptoKeys.initialize(keyString);
        String data = Hex.toString(CryptoKeys.encrypt(text.toString().getBytes(LicenseManager.CHAR_ENCODING)));
        Signature signer = new SHA1_RSA_PKCS1Signature();
        signer.initSign(rsa.getPrivate());
        // The signature covers the hex text of the ciphertext, not the raw bytes. Hex is ASCII, so
        // the default charset of getBytes gives the same bytes.
        signer.update(data.getBytes());
        String sign = Hex.toString(signer.sign());
        // The layout is a begin marker, the signature lines, a section marker, the data lines and
        // an end marker, each line ending in '\n'.
        return ("<-- begin -->\n" + split(sign) + "<-- section -->\n" + split(data) + "<-- end -->\n")
            .getBytes(LicenseManager.CHAR_ENCODING);
    }

    /** Writes the licence file holding the given lines to a file. */
    public void write(String[] lines, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(write(lines));
        } finally {
            // The stream is closed even when writing fails.
            out.close();
        }
    }

    /** Loads a licence holding the given lines through LicenseManager.checkStartUpPermission(stream, keyString). */
    public void install(String[] lines) throws Exception {
        // The key string goes with the stream, so the licence is read with this instance's key.
        LicenseManager.checkStartUpPermission(new ByteArrayInputStream(write(lines)), keyString);
    }

    /** Makes a key and installs a licence of the default lines with it. */
    public static TestLicence installDefault() throws Exception {
        TestLicence licence = new TestLicence();
        licence.install(defaultLines());
        return licence;
    }

    /**
     * Cuts the hex into lines of 64 characters; the last line may be shorter, and an empty input
     * gives an empty string. A 1024-bit signature is 128 bytes, or 256 hex digits, which makes 4
     * lines.
     */
    private static String split(String hex) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hex.length(); i += 64)
            sb.append(hex.substring(i, Math.min(hex.length(), i + 64))).append('\n');
        return sb.toString();
    }
}

package calrevik.server.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.Signature;
import java.util.StringTokenizer;

import cryptix.provider.cipher.CAST5;
import cryptix.provider.key.RawSecretKey;
import cryptix.provider.rsa.RawRSAPublicKey;
import cryptix.provider.rsa.SHA1_RSA_PKCS1Signature;
import cryptix.util.core.Hex;
import xjava.security.Cipher;

import calrevik.util.ResourceBundle;

/*
Key string format:

    keyString ::= cast5Key ':' rsaModulus ':' rsaPublicExponent      (each in hex)

The CAST5 key (ECB, PKCS#7 padding) encrypts and decrypts; the RSA public key checks
SHA-1/RSA/PKCS#1 signatures. No key is built in: until a key string has been given in
this process, signature checks, encryption and decryption refuse.
*/

public class CryptoKeys {

    //*************************************************************************
    // Class variables
    //*************************************************************************

    private static RawSecretKey secretKey = null;
    private static RawRSAPublicKey publicKey = null;

    //*************************************************************************
    // Public methods
    //*************************************************************************

    /**
     * Sets the keys from a key string.
     * @param keyString the key string, or <code>null</code> to keep the keys set earlier.
     * @throws PermissionException if the key string is malformed.
     */
    public static synchronized void initialize(String keyString) throws PermissionException {
    if (keyString == null)
        return;
    StringTokenizer st = new StringTokenizer(keyString.trim(), ":");
    if (st.countTokens() != 3)
        throw new PermissionException(ResourceBundle.getMessage("CryptoKeys.InvalidKey"));
    try {
        RawSecretKey secret = new RawSecretKey("CAST5", Hex.fromString(st.nextToken()));
        new CAST5().initDecrypt(secret); // checks the key length
        RawRSAPublicKey pub = new RawRSAPublicKey(new BigInteger(st.nextToken(), 16), new BigInteger(st.nextToken(), 16));
        secretKey = secret;
        publicKey = pub;
    } catch (KeyException e) {
        throw new PermissionException(ResourceBundle.getMessage("CryptoKeys.InvalidKey") + " " + e.getMessage());
    } catch (RuntimeException e) {
        throw new PermissionException(ResourceBundle.getMessage("CryptoKeys.InvalidKey") + " " + e.getMessage());
    }
    }

    /**
     * Checks a signature of the data with the public key.
     * @throws PermissionException if no key is set or the signature does not match.
     */
    public static void verifySignature(byte[] data, byte[] signature) throws PermissionException {
    RawRSAPublicKey key = publicKey;
    if (key == null)
        throw new PermissionException(ResourceBundle.getMessage("CryptoKeys.NoKey"));
    boolean valid;
    try {
        Signature verifier = new SHA1_RSA_PKCS1Signature();
        verifier.initVerify(key);
        verifier.update(data);
        valid = verifier.verify(signature);
    } catch (GeneralSecurityException e) {
        valid = false;
    } catch (RuntimeException e) {
        valid = false;
    }
    if (!valid)
        throw new PermissionException(ResourceBundle.getMessage("CryptoKeys.BadSignature"));
    }

    /**
     * Decrypts data with the secret key.
     * @param unpad true to strip the PKCS#7 padding.
     * @throws PermissionException if no key is set or the data cannot be decrypted.
     */
    public static byte[] decrypt(byte[] data, boolean unpad) throws PermissionException {
    try {
        Cipher cipher = new CAST5();
        cipher.initDecrypt(getSecretKey());
        byte[] plain = cipher.doFinal(data);
        if (!unpad)
        return plain;
        byte[] unpadded = new byte[newPadding().unpad(plain, 0, plain.length)];
        System.arraycopy(plain, 0, unpadded, 0, unpadded.length);
        return unpadded;
    } catch (GeneralSecurityException e) {
        throw new PermissionException(ResourceBundle.getMessage("CryptoKeys.Failed") + " " + e);
    } catch (RuntimeException e) {
        throw new PermissionException(ResourceBundle.getMessage("CryptoKeys.Failed") + " " + e);
    }
    }

    /**
     * Pads data with PKCS#7 and encrypts it with the secret key.
     * @throws PermissionException if no key is set.
     */
    public static byte[] encrypt(byte[] data) throws PermissionException {
    try {
        Cipher cipher = new CAST5();
        cipher.initEncrypt(getSecretKey());
        PKCS7Padding padding = newPadding();
        byte[] padded = new byte[data.length + padding.padLength(data.length)];
        System.arraycopy(data, 0, padded, 0, data.length);
        padding.pad(padded, 0, data.length);
        return cipher.doFinal(padded);
    } catch (GeneralSecurityException e) {
        throw new PermissionException(ResourceBundle.getMessage("CryptoKeys.Failed") + " " + e);
    }
    }

    //*************************************************************************
    // Private methods
    //*************************************************************************

    private static RawSecretKey getSecretKey() throws PermissionException {
    RawSecretKey key = secretKey;
    if (key == null)
        throw new PermissionException(ResourceBundle.getMessage("CryptoKeys.NoKey"));
    return key;
    }

    private static PKCS7Padding newPadding() {
    PKCS7Padding padding = new PKCS7Padding();
    padding.engineSetBlockSize(8);
    return padding;
    }
}

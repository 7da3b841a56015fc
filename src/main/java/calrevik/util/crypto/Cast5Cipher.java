/*
 * Holds a symmetric key decoded from Base64 and encrypts or decrypts whole byte arrays with it
 * through the xjava.security Cipher API, building a fresh Cipher on every call from the stored
 * transformation string. Static helpers generate a random key and return it Base64-encoded, the
 * same form the constructors accept. registerProvider adds the Cryptix provider to
 * java.security.Security, and the getInstance lookups depend on a provider for these names being
 * registered first.
 */
package calrevik.util.crypto;

import cryptix.provider.Cryptix;
import cryptix.provider.key.RawSecretKey;

import xjava.security.Cipher;
import java.security.KeyException;
import xjava.security.KeyGenerator;
import java.security.NoSuchAlgorithmException;
import xjava.security.SecretKey;
import java.security.Security;

import calrevik.util.codec.Base64Decoder;
import calrevik.util.codec.Base64Encoder;
import calrevik.util.codec.Base64FormatException;

public class Cast5Cipher 
{
    
    // INSTANCE VARIABLES 
    private SecretKey key = null;
    
    /**
     * Algorithm name given to RawSecretKey when the key is built; the two-argument-free
     * constructor keeps CAST5.
     */
    private String algorithm = "CAST5";

    /**
     * Algorithm/mode/padding string passed to Cipher.getInstance: ECB mode with PKCS#7 padding.
     */
    private String transformation  = "CAST5/ECB/PKCS#7";
   
    /**
     * Keeps the CAST5 defaults and lets a malformed Base64 key surface as the checked
     * Base64FormatException.
     */
    public Cast5Cipher(String key64)
        throws Base64FormatException
    {
        Base64Decoder decoder = new Base64Decoder(key64);
        key = new RawSecretKey(algorithm, decoder.processBytes());
    }    
    
    /**
     * Both fields are assigned before the key is built, so the key is tagged with the given
     * algorithm; a malformed key is rethrown as an unchecked IllegalArgumentException that carries
     * only the message.
     */
    public Cast5Cipher(String key64, String transformation, String algorithm)
    {
        this.transformation = transformation;
        this.algorithm = algorithm;
        try
        {
            Base64Decoder decoder = new Base64Decoder(key64);
            key = new RawSecretKey(algorithm, decoder.processBytes());
        }
        catch (Base64FormatException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
    
    public byte[] decrypt(byte[] ciphertext)
        throws NoSuchAlgorithmException, KeyException
    {
        // A new Cipher per call means no cipher state carries between calls, and only the final
        // key and transformation are shared.
        Cipher cipher = Cipher.getInstance(getTransformation());
        cipher.initDecrypt(getKey());
        return cipher.doFinal(ciphertext);
    }
    
    public byte[] encrypt(byte[] plaintext)
        throws NoSuchAlgorithmException, KeyException
    {
        Cipher cipher = Cipher.getInstance(getTransformation());
        cipher.initEncrypt(getKey());
        return cipher.doFinal(plaintext);
    }
    
    public static String generateDefaultKey()
        throws NoSuchAlgorithmException, Base64FormatException
    {
        return generateKey("CAST5");
    }
    
    /**
     * The result is the Base64 text of the raw encoded key bytes, usable directly as the key64
     * argument of either constructor.
     */
    public static String generateKey(String algorithmString)
        throws NoSuchAlgorithmException, Base64FormatException
    {
        KeyGenerator gen = KeyGenerator.getInstance(algorithmString);
        SecretKey key = gen.generateKey();
        byte[] rawKey = key.getEncoded();
        Base64Encoder enc = new Base64Encoder(rawKey);
        
        return enc.processString();        
    }
    
    // ===================== PRIVATE STUFF ======================
    
    private SecretKey  getKey()            { return key;            }
    
    private String     getTransformation() { return transformation; }
    
    public  static void registerProvider() { Security.addProvider(new Cryptix());   }     
    
}

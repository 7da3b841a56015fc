/*
 * Checks that a Cast5Cipher built from a freshly generated default key turns a 23-byte ISO-8859-1
 * text into different bytes and decrypts them back to the same text.
 */
package calrevik.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class Cast5CipherTest {

  @Test
  public void generatedKeyEncryptsAndDecrypts() throws Exception {
    Cast5Cipher.registerProvider();
    Cast5Cipher cipher = new Cast5Cipher(Cast5Cipher.generateDefaultKey());
    byte[] plain = "a secret of 23 bytes...".getBytes("ISO8859_1");
    byte[] sealed = cipher.encrypt(plain);
    assertFalse(Arrays.equals(plain, sealed));
    assertArrayEquals(plain, cipher.decrypt(sealed));
  }
}

/*
 * Round-trips bytes through Base64Encoder and Base64Decoder with the standard and URL-safe tables,
 * with and without line feeds, and checks that malformed input raises Base64FormatException.
 * Encoder and decoder are configured through setters before processString, processBytes or process
 * runs.
 */
package calrevik.util.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class Base64Test {

  /** Bytes that give '+' and '/' in the standard alphabet. */
  private static final byte[] BYTES = { (byte) 0xfb, (byte) 0xff, (byte) 0xbf, 1, 2 };

  @Test
  public void urlTableRoundTrip() throws Exception {
    Base64Encoder enc = new Base64Encoder(BYTES);
    enc.setEncodingTable(Base64Encoder.URL_ENCODING_TABLE);
    enc.setLineFeedMode(false);
    String s = enc.processString();
    assertEquals("-_-_AQI=", s);
    Base64Decoder dec = new Base64Decoder(s);
    dec.setDecodingTable(Base64Decoder.URL_DECODING_TABLE);
    assertArrayEquals(BYTES, dec.processBytes());
  }

  @Test
  public void standardTableWithLineFeeds() throws Exception {
    // Line feed mode is on by default, and it ends the output with a newline.
    assertEquals("+/+/AQI=\n", new Base64Encoder(BYTES).processString());
    byte[] long1 = new byte[100];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Base64Encoder(new ByteArrayInputStream(long1), out).process();
    String s = out.toString("ISO8859_1");
    // 100 bytes encode to 136 characters and the first line breaks after 76 of them; the decoder
    // skips the newline.
    assertEquals(76, s.indexOf('\n'));
    assertArrayEquals(long1, new Base64Decoder(s).processBytes());
    assertEquals("h\u00e9", new Base64Decoder(
        new Base64Encoder("h\u00e9".getBytes("UTF-8")).processString("UTF-8").getBytes("UTF-8"))
        .processString("UTF-8"));
  }

  @Test
  public void badInput() {
    // Each string is rejected: URL characters under the default standard table, a missing padding
    // character, data after padding, and three padding characters.
    String[] bad = { "-_-_AQI=", "AQI", "AQ=I", "A===" };
    for (int i = 0; i < bad.length; i++) {
      try {
        new Base64Decoder(bad[i]).processBytes();
        fail(bad[i]);
      } catch (Base64FormatException e) {
        assertTrue(e.getMessage().length() > 0);
      }
    }
  }
}

/*
 * Builds BinHex 4.0 text inside the test and checks that BinHexDecoder recovers the file name and
 * data fork and skips text before the encoded block. It also checks that plain, truncated or
 * shifted input throws DecodeException. encode() works in three stages: it lays out the header and
 * forks with their CRCs, run-length compresses the bytes, then packs them six bits at a time into
 * ALPHABET characters between colons.
 */
package calrevik.util.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class BinHexDecoderTest {

  /**
   * The 64 characters, in order, for the 6-bit values 0 to 63.
   */
  private static final String ALPHABET =
      "!\"#$%&'()*+,-012345689@ABCDEFGHIJKLMNPQRSTUVXYZ[`abcdefhijklmpqr";

  /** A tiny BinHex 4.0 encoder: header, data fork, empty resource fork. */
  private static String encode(String name, byte[] data, boolean compress) {
    ByteArrayOutputStream bin = new ByteArrayOutputStream();
    // Header layout: name length, name, a zero byte, 8 bytes of type and creator, two zero flag
    // bytes, the data and resource fork lengths, then a CRC over all of it.
    bin.write(name.length());
    bin.write(name.getBytes(), 0, name.length());
    bin.write(0);
    bin.write("TEXTMOSS".getBytes(), 0, 8);
    bin.write(0);
    bin.write(0);
    writeInt(bin, data.length);
    writeInt(bin, 0);
    writeCrc(bin, 0);
    // The data fork CRC covers only the bytes written from here on.
    int dataStart = bin.size();
    bin.write(data, 0, data.length);
    writeCrc(bin, dataStart);
    // With from equal to the current size the range is empty, which gives the CRC of the empty
    // resource fork.
    writeCrc(bin, bin.size());
    byte[] b = bin.toByteArray();
    ByteArrayOutputStream rle = new ByteArrayOutputStream();
    for (int i = 0; i < b.length; i++) {
      int run = 1;
      while (compress && i + run < b.length && b[i + run] == b[i] && run < 255) run++;
      rle.write(b[i]);
      // 0x90 is the run marker, so a literal 0x90 is escaped by a following 0.
      if ((b[i] & 0xff) == 0x90) rle.write(0);
      // A run of three or more is written as the byte, 0x90 and the count, and the loop skips past
      // it; shorter runs are written byte by byte.
      if (run > 2) {
        rle.write(0x90);
        rle.write(run);
        i += run - 1;
      }
    }
    b = rle.toByteArray();
    StringBuffer s = new StringBuffer("(This file must be converted with BinHex 4.0)\r\n:");
    int bits = 0;
    int nbits = 0;
    for (int i = 0; i < b.length; i++) {
      // Old bits shifted past the top of the int do no harm, because each character reads only the
      // six bits just above the nbits still pending.
      bits = (bits << 8) | (b[i] & 0xff);
      nbits += 8;
      while (nbits >= 6) {
        nbits -= 6;
        s.append(ALPHABET.charAt((bits >> nbits) & 0x3f));
        // The break is tested on the whole buffer length, header line included, so lines end
        // wherever the buffer length reaches a multiple of 64.
        if (s.length() % 64 == 0) s.append("\r\n");
      }
    }
    // Leftover bits are moved to the top of one last 6-bit group, and the low bits are padded with
    // zeros.
    if (nbits > 0) s.append(ALPHABET.charAt((bits << (6 - nbits)) & 0x3f));
    return s.append(":\r\n").toString();
  }

  private static void writeInt(ByteArrayOutputStream out, int v) {
    // Big-endian order; write keeps only the low 8 bits of each shifted value.
    out.write(v >> 24);
    out.write(v >> 16);
    out.write(v >> 8);
    out.write(v);
  }

  private static void writeCrc(ByteArrayOutputStream out, int from) {
    // CRC of the bytes from the given offset to the end, appended high byte first.
    int crc = BinHexDecoder.crc(out.toByteArray(), from, out.size());
    out.write(crc >> 8);
    out.write(crc);
  }

  @Test
  public void decodesSherlockPlugin() throws Exception {
    byte[] data = ("<SEARCH name=\"Demo\" method=GET action=\"http://127.0.0.1/s\">\r\n"
        + "<INPUT NAME=\"q\" USER>\r\n</SEARCH>\r\n                              \r\n").getBytes("ISO8859_1");
    // The last space before the final CRLF becomes 0x90, which cuts the run of spaces and makes
    // the encoder escape a literal marker.
    data[data.length - 3] = (byte) 0x90;
    BinHexDecoder d = new BinHexDecoder(new ByteArrayInputStream(
        ("Preamble\r\n" + encode("demo.src", data, true)).getBytes("ISO8859_1")));
    assertEquals("demo.src", d.getFileName());
    assertArrayEquals(data, d.getData());
    assertEquals('<', d.getDataStream().read());
  }

  @Test
  public void rejectsPlainAndDamagedFiles() throws Exception {
    String good = encode("a", "abc".getBytes(), false);
    // Three bad inputs: plain text with no BinHex header; the good text with its last five
    // characters, closing colon included, cut off; and an extra character after the opening colon,
    // which shifts every 6-bit group after it.
    String[] bad = { "<SEARCH name=\"Demo\">", good.substring(0, good.length() - 5),
        good.replace("(This file must be converted with BinHex 4.0)\r\n:", "(This file must be converted with BinHex 4.0)\r\n:!") };
    for (int i = 0; i < bad.length; i++) {
      try {
        new BinHexDecoder(new ByteArrayInputStream(bad[i].getBytes("ISO8859_1")));
        fail(bad[i]);
      } catch (DecodeException e) {
        // expected
      }
    }
  }
}

/*
 * Decodes a BinHex 4.0 text completely in the constructor, in three passes: decode6 turns the
 * characters between the colons after the header line into bytes, expand undoes the run-length
 * coding, and readFile walks the result with a read position, keeping the name and the data fork
 * and checking each CRC. The getters only hand out what the constructor stored, so a constructed
 * object holds a file whose three CRCs matched.
 */
package calrevik.util.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decoder of BinHex 4.0 (.hqx) files: reads the whole input, checks the
 * header and the CRCs, and keeps the file name and the data fork.
 * The resource fork is checked and dropped.
 */
public class BinHexDecoder {

  /**
   * A character's index in this string is its 6-bit value; any other character except white space
   * is rejected.
   */
  private static final String ALPHABET =
      "!\"#$%&'()*+,-012345689@ABCDEFGHIJKLMNPQRSTUVXYZ[`abcdefhijklmpqr";
  private static final String START = "(This file must be converted with BinHex";
  private static final int RLE_MARK = 0x90;

  private String fileName;
  private byte[] data;
  /**
   * The decoded and expanded bytes, which readFile consumes from pos, the index of the next unread
   * byte.
   */
  private byte[] binary;
  private int pos;

  /** Decode a BinHex 4.0 stream; DecodeException when it is not one. */
  public BinHexDecoder(InputStream in) throws DecodeException, IOException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) > 0) raw.write(buf, 0, n);
    String text;
    try {
      // ISO8859_1 maps each byte to exactly one char, so the text keeps every input byte unchanged
      // and has the same length.
      text = raw.toString("ISO8859_1");
    } catch (UnsupportedEncodingException e) {
      throw new IOException(e.toString());
    }
    // binary must be set before readFile, which resets pos itself.
    binary = expand(decode6(text));
    readFile();
  }

  public String getFileName() {
    return fileName;
  }

  public byte[] getData() {
    return data;
  }

  public InputStream getDataStream() {
    // Each call gives a new stream over the same array, starting at its beginning.
    return new ByteArrayInputStream(data);
  }

  /** The 6-bit characters between the colons after the BinHex line. */
  private static byte[] decode6(String text) throws DecodeException {
    int start = text.indexOf(START);
    if (start < 0) throw new DecodeException("No BinHex 4.0 header line");
    // The data begins at the first colon after the header line, which may be on a later line.
    start = text.indexOf(':', start + START.length());
    if (start < 0) throw new DecodeException("No BinHex data start");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int bits = 0;
    int nbits = 0;
    for (int i = start + 1; ; i++) {
      if (i >= text.length()) throw new DecodeException("No BinHex data end");
      char c = text.charAt(i);
      if (c == ':') break;
      if (c == '\r' || c == '\n' || c == ' ' || c == '\t') continue;
      int v = ALPHABET.indexOf(c);
      if (v < 0) throw new DecodeException("Invalid BinHex character '" + c + "'");
      // Trace: four characters add 24 bits, and a byte is written after the second (bits >> 4),
      // third (bits >> 2) and fourth (bits >> 0), leaving nbits at 0. Only the low 8 bits of each
      // shift are kept, so bits shifted out of the int do no harm; fewer than 8 bits left at the
      // closing colon are dropped.
      bits = (bits << 6) | v;
      nbits += 6;
      if (nbits >= 8) {
        nbits -= 8;
        out.write((bits >> nbits) & 0xff);
      }
    }
    return out.toByteArray();
  }

  /** Undo the run-length encoding: c 0x90 n = n times c, 0x90 0 = 0x90. */
  private static byte[] expand(byte[] in) throws DecodeException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 2);
    int last = -1;
    for (int i = 0; i < in.length; i++) {
      int c = in[i] & 0xff;
      if (c != RLE_MARK) {
        out.write(c);
        last = c;
        continue;
      }
      if (++i >= in.length) throw new DecodeException("Truncated run-length code");
      int count = in[i] & 0xff;
      if (count == 0) {
        out.write(RLE_MARK);
        last = RLE_MARK;
      } else {
        if (last < 0) throw new DecodeException("Run-length code without a byte");
        // The byte before the mark was already written once, so count - 1 copies follow: 0x41 0x90
        // 0x04 gives four 0x41, and a count of 1 adds nothing. last keeps its value after a run,
        // and an escaped 0x90 can itself be repeated.
        for (int k = 1; k < count; k++) out.write(last);
      }
    }
    return out.toByteArray();
  }

  private void readFile() throws DecodeException {
    pos = 0;
    int nameLength = readBytes(1)[0] & 0xff;
    byte[] name = readBytes(nameLength);
    // These 11 bytes are read only so that the header CRC covers them.
    readBytes(1 + 4 + 4 + 2); // version, type, creator, flags
    long dataLength = readInt();
    long resourceLength = readInt();
    // Covers everything from the name length byte through the resource length.
    checkCrc(0, "header");
    // Checked before the int casts below: a length no larger than binary.length fits in an int,
    // and readBytes still rejects a fork that overruns the remaining bytes.
    if (dataLength > binary.length || resourceLength > binary.length)
      throw new DecodeException("Invalid fork length");
    int dataStart = pos;
    data = readBytes((int) dataLength);
    checkCrc(dataStart, "data fork");
    int resourceStart = pos;
    readBytes((int) resourceLength);
    checkCrc(resourceStart, "resource fork");
    try {
      fileName = new String(name, "ISO8859_1");
    } catch (UnsupportedEncodingException e) {
      throw new DecodeException(e.toString());
    }
  }

  private byte[] readBytes(int n) throws DecodeException {
    if (pos + n > binary.length) throw new DecodeException("Truncated BinHex data");
    byte[] b = new byte[n];
    System.arraycopy(binary, pos, b, 0, n);
    pos += n;
    return b;
  }

  private long readInt() throws DecodeException {
    byte[] b = readBytes(4);
    // The first byte is widened to long so a length with the top bit set stays positive.
    return ((long) (b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
  }

  /** The CRC of binary[from..pos[ must equal the two bytes that follow. */
  private void checkCrc(int from, String part) throws DecodeException {
    // Computed before readBytes moves pos past the two stored CRC bytes, which must not be part of
    // the sum.
    int crc = crc(binary, from, pos);
    byte[] b = readBytes(2);
    if (crc != (((b[0] & 0xff) << 8) | (b[1] & 0xff)))
      throw new DecodeException("Bad CRC in the " + part);
  }

  /** CRC-16/CCITT (polynomial 0x1021, start 0), as BinHex 4.0 uses it. */
  static int crc(byte[] b, int from, int to) {
    int crc = 0;
    for (int i = from; i < to; i++) {
      crc ^= (b[i] & 0xff) << 8;
      for (int k = 0; k < 8; k++) {
        // Each byte enters most significant bit first; the mask below keeps the register at 16
        // bits after each byte.
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
      crc &= 0xffff;
    }
    return crc;
  }
}

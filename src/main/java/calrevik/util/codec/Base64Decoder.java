package calrevik.util.codec;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 decoder (RFC 2045). White space is skipped; any other character that
 * is not in the decoding table, or a truncated input, is a Base64FormatException.
 */
public class Base64Decoder {

  /** The standard alphabet. */
  public static final char[] DECODING_TABLE = Base64Encoder.ENCODING_TABLE;

  /** The URL and file name safe alphabet ('-' and '_' for '+' and '/'). */
  public static final char[] URL_DECODING_TABLE = Base64Encoder.URL_ENCODING_TABLE;

  private byte[] input;
  private char[] table = DECODING_TABLE;

  public Base64Decoder(String input) {
    this(getAsciiBytes(input));
  }

  public Base64Decoder(byte[] input) {
    this.input = input;
  }

  public void setDecodingTable(char[] table) {
    this.table = table;
  }

  /** Decode the input into bytes. */
  public byte[] processBytes() throws Base64FormatException {
    int[] values = new int[256];
    for (int i = 0; i < values.length; i++) values[i] = -1;
    for (int i = 0; i < table.length; i++) values[table[i]] = i;

    ByteArrayOutputStream out = new ByteArrayOutputStream(input.length * 3 / 4);
    int[] quad = new int[4];
    int n = 0;
    int pad = 0;
    for (int i = 0; i < input.length; i++) {
      int c = input[i] & 0xff;
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n') continue;
      if (c == '=') {
        if (n < 2) throw new Base64FormatException("Misplaced padding at " + i);
        pad++;
        quad[n++] = 0;
      } else {
        if (pad > 0 || values[c] < 0)
          throw new Base64FormatException("Invalid Base64 character '" + (char) c + "' at " + i);
        quad[n++] = values[c];
      }
      if (n == 4) {
        out.write((quad[0] << 2) | (quad[1] >> 4));
        if (pad < 2) out.write(((quad[1] & 0x0f) << 4) | (quad[2] >> 2));
        if (pad < 1) out.write(((quad[2] & 0x03) << 6) | quad[3]);
        n = 0;
        if (pad > 0) {
          pad = -1; // nothing may follow the padding
        }
      } else if (pad < 0) {
        throw new Base64FormatException("Data after padding at " + i);
      }
    }
    if (n != 0) throw new Base64FormatException("Truncated Base64 input");
    return out.toByteArray();
  }

  /** Decode the input and return the bytes as a string in the given charset. */
  public String processString(String charset)
      throws Base64FormatException, UnsupportedEncodingException {
    return new String(processBytes(), charset);
  }

  private static byte[] getAsciiBytes(String s) {
    try {
      return s.getBytes("ISO8859_1");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }
}

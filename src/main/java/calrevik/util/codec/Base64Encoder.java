package calrevik.util.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 encoder (RFC 2045), reading an input stream and writing the encoded
 * characters to an output stream. The encoding table can be switched to the
 * URL-safe alphabet, and the line feeds every 76 characters can be turned off.
 */
public class Base64Encoder {

  /** The standard alphabet. */
  public static final char[] ENCODING_TABLE =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /** The URL and file name safe alphabet ('-' and '_' for '+' and '/'). */
  public static final char[] URL_ENCODING_TABLE =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

  private static final int QUADS_PER_LINE = 19; // 76 characters

  private InputStream in;
  private OutputStream out;
  private char[] table = ENCODING_TABLE;
  private boolean lineFeed = true;

  /** Encode the given bytes, to be read with processString(). */
  public Base64Encoder(byte[] input) {
    this(new ByteArrayInputStream(input), null);
  }

  /** Encode the given stream into the given output stream with process(). */
  public Base64Encoder(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  public void setEncodingTable(char[] table) {
    this.table = table;
  }

  /** true (default): a line feed after every 76 output characters. */
  public void setLineFeedMode(boolean lineFeed) {
    this.lineFeed = lineFeed;
  }

  /** Encode all the input to the output stream. */
  public void process() throws IOException {
    byte[] buf = new byte[3];
    int quads = 0;
    int got;
    while ((got = readBlock(buf)) > 0) {
      int b0 = buf[0] & 0xff;
      int b1 = got > 1 ? buf[1] & 0xff : 0;
      int b2 = got > 2 ? buf[2] & 0xff : 0;
      out.write(table[b0 >> 2]);
      out.write(table[((b0 & 0x03) << 4) | (b1 >> 4)]);
      out.write(got > 1 ? table[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
      out.write(got > 2 ? table[b2 & 0x3f] : '=');
      if (lineFeed && ++quads == QUADS_PER_LINE) {
        out.write('\n');
        quads = 0;
      }
      if (got < 3) break;
    }
    if (lineFeed && quads > 0) out.write('\n');
    out.flush();
  }

  /** Encode the input and return the result as a string. */
  public String processString() {
    try {
      return processString("ISO8859_1");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** Encode the input and return the result decoded with the given charset. */
  public String processString(String charset) throws UnsupportedEncodingException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    this.out = bytes;
    try {
      process();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    return bytes.toString(charset);
  }

  private int readBlock(byte[] buf) throws IOException {
    int got = 0;
    while (got < buf.length) {
      int n = in.read(buf, got, buf.length - got);
      if (n < 0) break;
      got += n;
    }
    return got;
  }
}

package calrevik.lang;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Character stream of the Safir lexer: reads the expression one char at a
 * time, keeps the chars of the current token (so the lexer can back up) and
 * their positions.  Nothing is read before the lexer asks for a char.
 */
public class CharStream {

  private Reader  inputStream;
  private char[]  buffer;
  private int[]   bufline;
  private int[]   bufcolumn;
  private int     available;      // chars read from the input so far
  private int     bufpos;         // index of the last char handed out
  private int     tokenBegin;
  private int     line, column;   // position of the next char of the input

  /** A null encoding means the platform default. */
  public CharStream(InputStream in, String encoding, int startline, int startcolumn) throws UnsupportedEncodingException {
    this(encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding), startline, startcolumn);
  }

  public CharStream(Reader in, int startline, int startcolumn) {
    reInit(in, startline, startcolumn);
  }

  public void reInit(InputStream in, String encoding, int startline, int startcolumn) throws UnsupportedEncodingException {
    reInit(encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding), startline, startcolumn);
  }

  public void reInit(Reader in, int startline, int startcolumn) {
    inputStream = in;
    line = startline;
    column = startcolumn;
    available = 0;
    bufpos = -1;
    tokenBegin = 0;
    if (buffer == null) {
      buffer = new char[256];
      bufline = new int[256];
      bufcolumn = new int[256];
    }
  }

  /** Starts a new token and returns its first char. */
  public char beginToken() throws IOException {
    tokenBegin = bufpos + 1;
    return readChar();
  }

  /** Returns the next char; throws EOFException at the end of the input. */
  public char readChar() throws IOException {
    if (bufpos + 1 < available) {
      return buffer[++bufpos];
    }
    int c = inputStream.read();
    if (c == -1) {
      throw new EOFException();
    }
    if (available == buffer.length) {
      char[] newbuffer = new char[available * 2];
      int[] newline = new int[available * 2];
      int[] newcolumn = new int[available * 2];
      System.arraycopy(buffer, 0, newbuffer, 0, available);
      System.arraycopy(bufline, 0, newline, 0, available);
      System.arraycopy(bufcolumn, 0, newcolumn, 0, available);
      buffer = newbuffer;
      bufline = newline;
      bufcolumn = newcolumn;
    }
    buffer[available] = (char) c;
    bufline[available] = line;
    bufcolumn[available++] = column;
    if (c == '\n') {
      line++;
      column = 1;
    } else {
      column++;
    }
    return buffer[++bufpos];
  }

  /** Gives back the last amount chars read. */
  public void backup(int amount) {
    bufpos -= amount;
  }

  /** The text of the current token. */
  public String getImage() {
    return new String(buffer, tokenBegin, bufpos + 1 - tokenBegin);
  }

  /** Position of the current token (past the last char at the end of the input). */
  public int getBeginLine() {
    return tokenBegin < available ? bufline[tokenBegin] : line;
  }

  public int getBeginColumn() {
    return tokenBegin < available ? bufcolumn[tokenBegin] : column;
  }

  /** Frees the buffers; reInit makes the stream usable again. */
  public void done() {
    buffer = null;
    bufline = null;
    bufcolumn = null;
  }

  /** Frees the buffers and closes the input. */
  public void release() {
    done();
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (IOException e) {
      // nothing left to free
    }
    inputStream = null;
  }
}

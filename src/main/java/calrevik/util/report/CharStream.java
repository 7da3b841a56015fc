/*
 * Buffers the characters of one token as they come from a Reader, recording the line and column of
 * each in parallel arrays so the token's start and end positions can be reported. beginToken drops
 * the previous token and keeps only the characters handed back by backup, which readChar replays
 * before reading more. Line counting treats CR, LF and CR LF each as one line end, and tabs
 * advance to the next stop. reInit runs from the constructors and must run again after release.
 */
package calrevik.util.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * The character stream read by the <code>TokenManager</code>: it keeps the
 * characters of the current token (for <code>getImage</code> and
 * <code>backup</code>) with their line and column numbers.
 * Nothing is read before the first <code>beginToken</code>.
 */
public class CharStream {
    private Reader reader;
    private char[] buffer;
    /**
     * Same length as buffer; each entry holds the position of the character at the same index.
     */
    private int[] lines;
    private int[] columns;
    private int tokenBegin;
    /**
     * Index of the last character returned; -1 before the first readChar of a token.
     */
    private int bufpos;
    private int available;
    /**
     * Characters after bufpos given back by backup and not yet read again.
     */
    private int toBackup;
    private int line;
    private int column;
    private boolean prevCR;
    private boolean prevLF;

    public CharStream(InputStream stream, String encoding, int startLine, int startColumn)
            throws UnsupportedEncodingException {
        reInit(stream, encoding, startLine, startColumn);
    }

    public CharStream(Reader stream, int startLine, int startColumn) {
        reInit(stream, startLine, startColumn);
    }

    public void reInit(InputStream stream, String encoding, int startLine, int startColumn)
            throws UnsupportedEncodingException {
        reInit(encoding == null ? new InputStreamReader(stream)
                : new InputStreamReader(stream, encoding), startLine, startColumn);
    }

    public void reInit(Reader stream, int startLine, int startColumn) {
        reader = stream;
        buffer = new char[4096];
        lines = new int[4096];
        columns = new int[4096];
        tokenBegin = 0;
        bufpos = -1;
        available = 0;
        toBackup = 0;
        line = startLine;
        // One less than the start column because updateLineColumn increments before recording, so
        // the first character gets startColumn.
        column = startColumn - 1;
        prevCR = false;
        prevLF = false;
    }

    /**
     * Starts a new token and returns its first character.
     */
    public char beginToken() throws IOException {
        // the characters before the new token are no longer needed:
        // the ones given back by backup move to the start of the buffer
        System.arraycopy(buffer, bufpos + 1, buffer, 0, toBackup);
        System.arraycopy(lines, bufpos + 1, lines, 0, toBackup);
        System.arraycopy(columns, bufpos + 1, columns, 0, toBackup);
        if (toBackup == 0) {
            // where an end of stream is reported
            lines[0] = line;
            columns[0] = column;
        }
        bufpos = -1;
        tokenBegin = 0;
        return readChar();
    }

    public char readChar() throws IOException {
        if (toBackup > 0) {
            toBackup--;
            // Replayed characters keep their stored line and column; the counters do not advance
            // again.
            return buffer[++bufpos];
        }
        if (reader == null) {
            throw new IOException("stream released");
        }
        int c = reader.read();
        if (c == -1) {
            // bufpos stays unchanged, so at the first character of a token getEndLine falls back
            // to index 0, set in beginToken.
            throw new IOException("end of stream");
        }
        if (++bufpos == buffer.length) {
            grow();
        }
        buffer[bufpos] = (char) c;
        updateLineColumn((char) c);
        return (char) c;
    }

    private void grow() {
        char[] b = new char[buffer.length * 2];
        int[] l = new int[b.length];
        int[] c = new int[b.length];
        System.arraycopy(buffer, 0, b, 0, buffer.length);
        System.arraycopy(lines, 0, l, 0, lines.length);
        System.arraycopy(columns, 0, c, 0, columns.length);
        buffer = b;
        lines = l;
        columns = c;
    }

    private void updateLineColumn(char c) {
        column++;
        if (prevLF) {
            prevLF = false;
            // The character after an LF starts the next line: column becomes 1 and that same 1 is
            // added to line.
            line += (column = 1);
        } else if (prevCR) {
            prevCR = false;
            // A CR followed by LF counts as one line end, taken at the LF; a lone CR ends the line
            // at the next character.
            if (c == '\n') {
                prevLF = true;
            } else {
                line += (column = 1);
            }
        }
        if (c == '\r') {
            prevCR = true;
        } else if (c == '\n') {
            prevLF = true;
        } else if (c == '\t') {
            column--;
            // Example: a tab read after column 3 gets column 8 and the next character 9; a tab
            // after column 8 gets 16.
            column += (8 - (column & 7));
        }
        lines[bufpos] = line;
        columns[bufpos] = column;
    }

    /**
     * Gives back the last <code>amount</code> characters read.
     */
    public void backup(int amount) {
        // amount must not exceed the characters read since beginToken; the next readChar calls
        // return them again in order.
        toBackup += amount;
        bufpos -= amount;
    }

    public String getImage() {
        // tokenBegin is 0 after beginToken, so the image runs from the token's first character to
        // the last one not given back.
        return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
    }

    public int getBeginLine() {
        return lines[tokenBegin];
    }

    public int getBeginColumn() {
        return columns[tokenBegin];
    }

    public int getEndLine() {
        return lines[bufpos < 0 ? 0 : bufpos];
    }

    public int getEndColumn() {
        return columns[bufpos < 0 ? 0 : bufpos];
    }

    /**
     * Closes the underlying stream; <code>reInit</code> makes it usable again.
     */
    public void release() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            // nothing more to release
        }
        reader = null;
        // The one-element arrays drop the old buffer; with reader null, readChar throws whenever
        // it must read from the stream until reInit.
        buffer = new char[1];
        lines = new int[1];
        columns = new int[1];
    }
}

/*
 * A PrintStream whose text output is encoded by its own writer chain, ISO-8859-1 by default, so
 * each char from U+0000 to U+00FF becomes exactly one byte (for example 'é' becomes 0xE9). Every
 * print and println goes through writeString, writeChars or newLine. These write into a
 * BufferedWriter over an OutputStreamWriter wrapped around this very stream and flush both, so the
 * encoded bytes come back through this object's write methods to the wrapped stream out. IO
 * failures never throw; they set a private error flag that checkError reports.
 */
package calrevik.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * 
 * This class is a replacement for java.io.PrintStream.
 * 
 * It extends the original PrintStream class in order to be compatible with it.
 * Behavior and functions are for all at its parent's except that it writes
 * output streams with the encoding specifed encoding.
 *  
 */
public class BinaryPrintStream extends PrintStream {

    /**
     * Specification of binary data character encoding.
     *  
     */
    public static final String BINARY_ENCODING = "8859_1";

    /**
     * Kept apart from PrintStream's own flag; when true, write(int) flushes on a '\n' byte,
     * write(byte[],int,int) flushes after every call, and the text methods flush after line
     * breaks.
     */
    private boolean autoFlush = false;

    /**
     * Set by any caught IOException; checkError and setError use this field, not the parent's.
     */
    private boolean error = false;

    /**
     * Convenience writer to ease character wrting to output stream.
     */
    private BufferedWriter charWriter;

    /**
     * Writer that links data from the unicode character stream to the encoded byte stream.
     */
    private OutputStreamWriter streamWriter;

    private boolean closed = false;

    public BinaryPrintStream(final OutputStream output) {
        this(output, false);
    }

    public BinaryPrintStream(final OutputStream output, final boolean autoFlush) {
        this(output, autoFlush, BINARY_ENCODING);
    }

    public BinaryPrintStream(final OutputStream output, final boolean autoFlush,
            final String encoding) {
        super(output);
        this.autoFlush = autoFlush;
        try {
            // The writer targets this, not output, so encoded bytes re-enter write(byte[],int,int)
            // or write(int) and get the same locking, open check and autoFlush handling as raw
            // byte writes.
            this.streamWriter = new OutputStreamWriter(this, encoding);
        }
        catch (UnsupportedEncodingException e) {
            //TODO Replace this by some real error message string
            System.out
                    .println("Fatal: JVM does not support " + encoding + " encoding necessary for ref files!");
        }
        this.charWriter = new BufferedWriter(this.streamWriter);
    }

    /**
     * close sets out to null, so after close every write path fails here and, because its callers
     * catch IOException, only sets error.
     */
    private void ensureOpen() throws IOException {
        if (this.out == null)
            throw new IOException("Stream closed");
    }

    public void flush() {
        synchronized (this) {
            try {
                ensureOpen();
                // Only out needs flushing: every text method already flushes charWriter and
                // streamWriter before returning, so no characters stay buffered here.
                this.out.flush();
            }
            catch (IOException x) {
                this.error = true;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (!this.closed) {
                // Set before the writers are closed, because closing charWriter closes
                // streamWriter, which closes this stream again; the nested call then sees closed
                // and returns at once.
                this.closed = true;
                try {
                    this.charWriter.close();
                    this.out.close();
                }
                catch (IOException x) {
                    this.error = true;
                }
                // Dropping the references makes ensureOpen fail from now on, even if the closes
                // above threw.
                this.charWriter = null;
                this.streamWriter = null;
                this.out = null;
            }
        }
    }

    public boolean checkError() {
        // Flushing a closed stream would fail ensureOpen and set error, so the flush is skipped
        // once out is null.
        if (this.out != null)
            flush();
        return this.error;
    }

    protected void setError() {
        this.error = true;
    }

    public void write(int b) {
        try {
            synchronized (this) {
                ensureOpen();
                this.out.write(b);
                if ((b == '\n') && this.autoFlush) {
                    this.out.flush();
                }
            }
        }
        catch (InterruptedIOException x) {
            // An interrupted write restores the thread's interrupt status instead of setting
            // error.
            Thread.currentThread().interrupt();
        }
        catch (IOException x) {
            this.error = true;
        }
    }

    public void write(byte[] buf, int off, int len) {
        try {
            synchronized (this) {
                ensureOpen();
                this.out.write(buf, off, len);
                if (this.autoFlush)
                    this.out.flush();
            }
        }
        catch (InterruptedIOException x) {
            Thread.currentThread().interrupt();
        }
        catch (IOException x) {
            this.error = true;
        }
    }

    private void writeChars(char[] chars) {
        try {
            synchronized (this) {
                ensureOpen();
                this.charWriter.write(chars);
                // Both writers are flushed so the encoded bytes reach out before the lock is
                // released; otherwise text could sit in the BufferedWriter behind later raw byte
                // writes.
                this.charWriter.flush();
                this.streamWriter.flush();
                // Flushes once per newline character, so "a\nb\n" flushes out twice.
                if (this.autoFlush)
                    for (int i = 0; i < chars.length; i++)
                        if (chars[i] == '\n')
                            this.out.flush();
            }
        }
        catch (InterruptedIOException x) {
            Thread.currentThread().interrupt();
        }
        catch (IOException x) {
            this.error = true;
        }
    }

    private void writeString(String s) {
        try {
            synchronized (this) {
                ensureOpen();
                this.charWriter.write(s);
                this.charWriter.flush();
                this.streamWriter.flush();
                // Unlike writeChars, a string flushes at most once, however many newlines it
                // holds.
                if (this.autoFlush && s.indexOf('\n') >= 0)
                    this.out.flush();
            }
        }
        catch (InterruptedIOException x) {
            Thread.currentThread().interrupt();
        }
        catch (IOException x) {
            this.error = true;
        }
    }

    private void newLine() {
        try {
            synchronized (this) {
                ensureOpen();
                // BufferedWriter.newLine writes the platform line separator, which is not always
                // '\n'.
                this.charWriter.newLine();
                this.charWriter.flush();
                this.streamWriter.flush();
                if (this.autoFlush)
                    this.out.flush();
            }
        }
        catch (InterruptedIOException x) {
            Thread.currentThread().interrupt();
        }
        catch (IOException x) {
            this.error = true;
        }
    }

    public void print(boolean b) {
        writeString((b) ? "true" : "false");
    }

    public void print(char c) {
        writeString(String.valueOf(c));
    }

    public void print(int i) {
        writeString(String.valueOf(i));
    }

    public void print(long l) {
        writeString(String.valueOf(l));
    }

    public void print(float f) {
        writeString(String.valueOf(f));
    }

    public void print(double d) {
        writeString(String.valueOf(d));
    }

    public void print(char s[]) {
        writeChars(s);
    }

    public void print(String s) {
        if (s == null)
            s = "null";
        writeString(s);
    }

    public void print(Object obj) {
        writeString(String.valueOf(obj));
    }

    public void println() {
        newLine();
    }

    public void println(boolean x) {
        // The lock is held across print and newLine so another thread cannot write between a value
        // and its line break; the monitor is reentrant, so the inner synchronized blocks do not
        // block.
        synchronized (this) {
            print(x);
            newLine();
        }
    }

    public void println(char x) {
        synchronized (this) {
            print(x);
            newLine();
        }
    }

    public void println(int x) {
        synchronized (this) {
            print(x);
            newLine();
        }
    }

    public void println(long x) {
        synchronized (this) {
            print(x);
            newLine();
        }
    }

    public void println(float x) {
        synchronized (this) {
            print(x);
            newLine();
        }
    }

    public void println(double x) {
        synchronized (this) {
            print(x);
            newLine();
        }
    }

    public void println(char x[]) {
        synchronized (this) {
            print(x);
            newLine();
        }
    }

    public void println(String x) {
        synchronized (this) {
            print(x);
            newLine();
        }
    }

    public void println(Object x) {
        synchronized (this) {
            print(x);
            newLine();
        }
    }

    public static void patchConsole() {
        patchConsole(BINARY_ENCODING);
    }

    public static void patchConsole(String encoding) {
        // Wraps whatever System.out and System.err currently are, with autoFlush on.
        System.setOut(new BinaryPrintStream(System.out, true, encoding));
        System.setErr(new BinaryPrintStream(System.err, true, encoding));
    }
}

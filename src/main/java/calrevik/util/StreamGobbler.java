package calrevik.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Enables printing of a command line program to a stream concurrently.
 * This mechanism is particularly important when dealing with a program
 * whose append to stdout and stderr is sustained sufficiently to block
 * upon filling the internal buffer of a stream that is read only at the
 * end of the program's execution.
 */
public class StreamGobbler extends Thread
{
  private OutputStream echo;
  private InputStream input;
  private String prefix;
  public StreamGobbler(InputStream input, String prefix) {
    this(input, prefix, null);
  }

  public StreamGobbler(InputStream input, String prefix, OutputStream echo) {
    this.input = input;
    this.prefix = prefix;
    this.echo = echo;
  }

  /**
   * Drains input until end of stream; the thread must be started or a child process can stall on a
   * full pipe.
   */
  public void run() {
    try {
      PrintWriter pw = null;
      if(this.echo != null) {
        pw = new PrintWriter(this.echo);
      }
      // Uses the platform default charset.
      InputStreamReader isr = new InputStreamReader(this.input);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      // Each line goes to echo without the prefix and to stdout with it. Any exception ends the
      // thread quietly.
      while ( (line = br.readLine()) != null) {
        if(pw != null)
          pw.println(line);
        System.out.println(this.prefix + line);
      }

      // echo is flushed only once input ends and is never closed here.
      if(pw != null) {
        pw.flush();
      }

    } catch (Exception ex) {
    }
  }
}

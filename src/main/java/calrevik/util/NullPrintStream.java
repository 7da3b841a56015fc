/*
 * Print stream whose output is discarded, because every byte goes to a NullOutputStream.
 */
package calrevik.util;

import java.io.PrintStream;

public class NullPrintStream extends PrintStream {
  public NullPrintStream() {
    super(new NullOutputStream());
  }
}

package calrevik.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A null OutputStream. The bit bucket
 */
class NullOutputStream extends OutputStream {

  /**
   * Discards every byte; inherited array writes also land here.
   */
  public void write(int b) throws IOException {
    // do nothing
  }
}

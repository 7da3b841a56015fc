/*
 * Holds a byte array and its content type as a JavaBeans Activation DataSource, filled from a
 * stream, a byte array or a UTF-8 encoded string. Each reader gets a fresh stream over the same
 * bytes, and any request to write is refused.
 */
package calrevik.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

class ByteArrayDataSource implements DataSource {

  private byte[] data; // data
  private String contentType; // content type

  public ByteArrayDataSource(InputStream is, String contentType)
                             throws IOException {
    // copy our data from the input stream
    byte[] buffer = new byte[1000];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // Reads up to 1000 bytes per call until read returns -1, so an empty stream yields a
      // zero-length array rather than null.
      int ch = is.read(buffer);
      while(ch != -1) {
        baos.write(buffer, 0, ch);
        ch = is.read(buffer);
      }
      this.data = baos.toByteArray();
    } finally {
      baos.close();
    }
    this.contentType = contentType;
  }

  /**
   * Stores the caller's array reference as given; a null array makes getInputStream throw
   * IOException.
   */
  public ByteArrayDataSource(byte[] data, String contentType) {
    this.data = data;
    this.contentType = contentType;
  }

  public ByteArrayDataSource(String data, String contentType)
                             throws UnsupportedEncodingException {
    this.data = data.getBytes("UTF-8");
    this.contentType = contentType;
  }

  public InputStream getInputStream() throws IOException {
    if (this.data == null) {
      throw new IOException("No data");
    }
    // Each call returns a new stream starting at byte 0, so repeated reads see the whole content.
    return new ByteArrayInputStream(data);
  }

  public OutputStream getOutputStream() throws IOException {
    throw new IOException("Cannot do this");
  }

  public String getContentType() {
    return this.contentType;
  }

  public String getName() {
    return "Message";
  }
}

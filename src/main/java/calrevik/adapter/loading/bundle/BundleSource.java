/*
 * Holds bundle content as a byte array or an input stream and hands it out through openStream.
 */
package calrevik.adapter.loading.bundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class BundleSource
{
  protected byte bytes[] = null;

  protected InputStream stream = null;



  public BundleSource()
  {
  }


  public BundleSource(InputStream stream)
  {
    setStream(stream);
  }


  public BundleSource(byte bytes[])
  {
    setBytes(bytes);
  }


  public InputStream openStream()
    throws IOException
  {
    // Bytes take priority and give a fresh stream per call; otherwise the stored stream itself is
    // returned, possibly null.
    if (bytes != null)
      return new ByteArrayInputStream(bytes);
    else
      return stream;
  }


  public byte[] getBytes()
  {
    return bytes;
  }


  public void setStream(InputStream stream)
  {
    this.stream = stream;
  }


  public void setBytes(byte[] bytes)
  {
    this.bytes = bytes;
  }
}

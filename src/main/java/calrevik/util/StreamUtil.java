package calrevik.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class StreamUtil {

   /**
     * Extracts bytes from the stream.
     *
     * @param in the input stream.
     * @return the stream as a byte array.
     * @throws IOException in case the stream could not be read.
     */
    public static byte[] getBytes(InputStream in) throws IOException{
        // Starts at 20000 bytes and grows by 40000 each time it fills (20000, 60000, 100000).
        // Growing as soon as it is full keeps the next read length above zero; a zero-length read
        // returns 0 and the loop would never end. An empty stream gives a zero-length array, and
        // the stream is not closed here.
        byte[] binary = new byte[20000];
        int len = in.read(binary);
        int bytesRead = 0;
        while (len != -1) {
          bytesRead += len;
          if (bytesRead == binary.length) {
            // the buffer is full, enlarge it
            byte[] newBuf = new byte[binary.length+40000];
            System.arraycopy(binary,0, newBuf,0, binary.length);
            binary = newBuf;
          }
          len = in.read(binary, bytesRead, binary.length - bytesRead);
        }
        if (bytesRead < binary.length) {
          // Trim the end
          byte[] trimBuf = new byte[ bytesRead];
          System.arraycopy(binary, 0,trimBuf, 0, trimBuf.length);
          binary = trimBuf;
        }
        return binary;
    }

    /**
     * Extracts chars from the reader.
     *
     * @param in the reader.
     * @return the reader content as a char array.
     * @throws IOException in case the reader could not be read.
     */
    public static char[] getChars(Reader in) throws IOException{
        // Same scheme as getBytes, for chars: start at 10000 and add 20000 per fill. A 25000-char
        // reader ends in a 30000 buffer trimmed to 25000.
        char[] charData = new char[10000];
        int len = in.read(charData);
        int charRead = 0;
        while (len != -1) {
          charRead += len;
          if (charRead == charData.length) {
            // the buffer is full, enlarge it
            char[] newBuf = new char[charData.length+20000];
            System.arraycopy(charData,0, newBuf,0, charData.length);
            charData = newBuf;
          }
          len = in.read(charData, charRead, charData.length - charRead);
        }
        if (charRead < charData.length) {
          // Trim the end
          char[] trimBuf = new char[ charRead];
          System.arraycopy(charData, 0,trimBuf, 0, trimBuf.length);
          charData = trimBuf;
        }
        return charData;
    }


}

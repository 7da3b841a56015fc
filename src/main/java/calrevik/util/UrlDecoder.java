package calrevik.util;

import calrevik.data.DataException;
import java.nio.charset.StandardCharsets;

/**
 * Decoder for URL-encoded data.
 */
public final class UrlDecoder {
  /**
   *  Decode the % Characters
   *  @param unsafeString the unsafe String
   *  @return safeString the safeString
   */
  public static final String decode(String unsafeString) throws DataException {
    // First check if the string is empty
    if (unsafeString.equals("")) return "";
    // Allocate an array to hold the decoded String
    char[] safeChars = new char[unsafeString.length()];
    // The output never exceeds the input length: '+' and plain chars map one to one, and three
    // source chars yield at most one char.
    int len = 0;
    char nextChar;
    for (int i = 0; i < unsafeString.length();i++) {
      nextChar = unsafeString.charAt(i);
      if (nextChar == '+') {
        safeChars[len++] = ' ';
      } else if (nextChar == '%') {
        // This is a hex-encoded character
        if (i + 2 < unsafeString.length()) {
          try {
            // Collect the run of hex-encoded bytes and decode them as UTF-8
            byte[] bytes = new byte[(unsafeString.length() - i) / 3];
            int count = 0;
            while (i + 2 < unsafeString.length() && unsafeString.charAt(i) == '%') {
              bytes[count++] = (byte)Integer.parseInt(unsafeString.substring(i+1, i+3) ,16);
              i += 3;
            }
            // Backs up one so the for loop's i++ lands on the first char after the run.
            i--;
            // A multi-byte character decodes correctly only when all its bytes sit in one unbroken
            // run.
            String decoded = new String(bytes, 0, count, StandardCharsets.UTF_8);
            decoded.getChars(0, decoded.length(), safeChars, len);
            len += decoded.length();
          } catch (NumberFormatException e) {
            // Include the invalid string of length 3 starting at the % sign.
            String invalidStr = unsafeString.substring(i, i+3);
            throw new DataException(invalidStr + " is an invalid code");
          }
        } else {
          // Because we are missing those extra 2 chars.
          String invalidStr = unsafeString.substring(i);
          throw new DataException(invalidStr + " is an invalid code");
        }
      } else {
        safeChars[len++] = nextChar;
      }
    }
    return String.valueOf(safeChars,0,len);
  }
}

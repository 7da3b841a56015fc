package calrevik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods for string manipulation routines.
 */
public class StringUtil {
  
  /**
   * Convert an arbitrary array of objects into a string representation.
   * <em>Examples:</em><ul>
   * <li> [a,b,c] </li>
   * <li> [123,234] </li>
   * <li> [] (will return "[]") </li>
   * <li> null (will return null) </li>
   * </ul>
   */
  public static String toString(Object[] objArray) {
    // Null in gives null out; null elements print as "null". Example: {1, null} gives "[1,null]".
    if (objArray == null) return null;
    StringBuffer buffer = new StringBuffer("[");
    if (objArray.length > 0) {
      buffer.append(objArray[0]);
      for (int i = 1; i < objArray.length; i++)
        buffer.append(',').append(objArray[i]);
    }
    buffer.append(']');
    return buffer.toString();
  }

  /**
   * Search within a string for the specified character, starting from the
   * beginning of the string.  (Case insensitive)
   * @param s the <code>String</code> to search in
   * @param c the <code>char</code> to look for
   * @return the index of the beginning of the search character or -1 if
   * not found
   */
  public static int indexOfIgnoreCase(String s, char c) {
    return indexOfIgnoreCase(s, c, 0);
  }
  
  /**
   * Search within a string for the specified character, starting from the
   * specified offset from the beginning of the string.  (Case insensitive)
   * @param s the <code>String</code> to search in
   * @param c the <code>char</code> to look for
   * @param startAt the offset from the beginning of the <code>String</code> on
   * which to start the search
   * @return the index of the beginning of the search character or -1 if
   * not found
   */
  public static int indexOfIgnoreCase(String s, char c, int startAt) {
    // s must be non-null; a negative startAt throws from charAt, and one at or past the end
    // returns -1.
    int n = s.length();
    char lowerCaseSearch = Character.toLowerCase(c);
    for (int i = startAt; i < n; i ++) {
      char lowerCaseS = Character.toLowerCase(s.charAt(i));
      if (lowerCaseS == lowerCaseSearch)
        return i;
    }
    return -1;
  }
  
  /**
   * Search within a string for the specified <code>String</code>, starting
   * from the beginning of the string.  (Case insensitive)
   * @param s the <code>String</code> to search in
   * @param search the <code>String</code> to look for
   * @return the index of the beginning of the search string or -1 if
   * not found
   */
  public static int indexOfIgnoreCase(String s, String search) {
    return indexOfIgnoreCase(s, search, 0);
  }

  /**
   * Search within a string for the specified <code>String</code>, starting
   * from the specified offset from the beginning of the string.
   * (Case insensitive)
   * @param s the <code>String</code> to search in
   * @param search the <code>String</code> to look for
   * @param startAt the offset from the beginning of the <code>String</code> on
   * which to start the search
   * @return the index of the beginning of the search string or -1 if
   * not found
   */
  public static int indexOfIgnoreCase(String s, String search, int startAt) {
    int searchLength = search.length();
    // An empty search string returns -1, unlike String.indexOf, which finds it at the start
    // offset.
    if (searchLength == 0) return -1;
    int sLength = s.length();
    // The search string is lowered once; each character of s is lowered as it is compared.
    String lowerCaseSearch = search.toLowerCase();
    char first = lowerCaseSearch.charAt(0);
    for (int i = startAt; i < sLength; i ++) {
      char lowerCaseS = Character.toLowerCase(s.charAt(i));
      if (lowerCaseS == first) {
        // If we're close to the end we don't need to keep checking
        if (sLength - i < searchLength) return -1;
        int matchStart = i+1;
        boolean matches = true;
        for (int k = 1; k < searchLength; k ++) {
          // Stays in bounds because the check above guarantees searchLength characters remain from
          // i.
          char nextChar = Character.toLowerCase(s.charAt(matchStart));
          if (nextChar != lowerCaseSearch.charAt(k)) {
            matches = false;
            break;
          }
          matchStart++;
        }
        if (matches) return i;
      }
    }
    // If we didn't return already, we didn't find the string
    return -1;
  }
  
  /**
   * This method takes a <code>String</code> in which certain <code>String</code>s
   * should be replaced by other <code>String</code>s.  Matching is a plain
   * substring match, not a match of whole symbols.  If caseSensitive is false,
   * the entries of toReplace are converted to lower case in place.
   * @param s the <code>String</code> object in which to replace substrings
   * @param toReplace an array of <code>String</code>s to be replaced; if more
   * than one of them matches at the same position, as in { "a", "aa" }, the
   * longer one wins
   * @param replace an array of <code>String</code>s which can be used to map
   * elements of <code>toReplace</code> to replacement strings.  If null, simply
   * replace with an empty string.
   * @return the passed <code>String</code> with all matches replaced by the
   * corresponding strings.  (Returns s unchanged if none are found.)
   */
  public static String replace(String s, String[] toReplace, String[] replace, boolean caseSensitive) {
    // Nothing to do; the same s instance comes back.
    if (s == null || toReplace == null || toReplace.length == 0) return s;
    // A replace array of the wrong length is ignored, so every match is then deleted.
    if (replace != null && replace.length != toReplace.length)
      replace = null;
    if (!caseSensitive) {
      // Lowers the caller's array in place, and matchesAt relies on that. Entries must be non-null
      // and non-empty, since their first char is read.
      for (int i = 0; i < toReplace.length; i++)
        toReplace[i] = toReplace[i].toLowerCase();
    }
    boolean found = false;
    int k = 0;
    int appendIndex = 0;
    int length = s.length();
    StringBuffer buffer = new StringBuffer(length);
    // Scans the original string; replacement text is appended, never rescanned. Example: s "aab",
    // toReplace {"a","aa"}, replace {"1","2"}: "aa" wins at 0, k jumps to 2, "b" is copied at the
    // end, giving "2b".
    while (k < length) {
      int match = matchIndex(s, k, toReplace, caseSensitive);
      if (match == -1) {
        k++;
      } else {
        buffer.append(s.substring(appendIndex, k));
        // k never passes length, because matchesAt only accepts entries that fit.
        k = k + toReplace[match].length();
        appendIndex = k;
        if (replace != null && replace[match] != null) {
          buffer.append(replace[match]);
        }
        found = true;
      }
    }
    if (found) {
      // Copies the unmatched tail after the last match.
      buffer.append(s.substring(appendIndex, k));
      return buffer.toString();
    } else {
      return s;
    }
  }
  
  private static int matchIndex(String s, int start, String[] trimChars, boolean caseSensitive) {
    // Entries of equal length go to the earliest one, because the comparison below is strict.
    int matchIndex = -1;
    int maxMatchLen = 0;
    char nextChar = s.charAt(start);
    for (int i = 0; i < trimChars.length; i++) {
      if (matchesAt(s, start, nextChar, trimChars[i], caseSensitive))
        // prefer longest match
        if (maxMatchLen < trimChars[i].length()) {
          maxMatchLen = trimChars[i].length();
          matchIndex = i;
        }
    }
    return matchIndex;
  }
  
  private static boolean matchesAt(String s, int index, char nextChar, String s2, boolean caseSensitive) {
    // Only the scanned text is lowered here; s2 must already be lower case.
    if (!caseSensitive) nextChar = Character.toLowerCase(nextChar);
    if (nextChar != s2.charAt(0)) return false;
    int len = s2.length();
    // too long to match
    if (len > s.length() - index) return false;
    for (int i = 1; i < len; i++) {
      char c = s.charAt(index + i);
      if (!caseSensitive) c = Character.toLowerCase(c);
      if (c != s2.charAt(i)) return false;
    }
    return true;
  }

  /**
   * This method takes a <code>StringBuffer</code> in which certain Strings
   * should be replaced or removed.  Matching is a plain substring match, not
   * a match of whole symbols.  If caseSensitive is false, the entries of
   * toReplace are converted to lower case in place.
   * @param s the <code>StringBuffer</code> object from which to remove substrings
   * @param toReplace an array of <code>String</code>s to be replaced; if more
   * than one of them matches at the same position, as in { "a", "aa" }, the
   * longer one wins
   * @param replace an array of <code>String</code>s which can be used to map
   * elements of <code>toReplace</code> to replacement strings.  If null, simply
   * remove.
   * @return true if the <code>StringBuffer</code> was changed, false otherwise
   */
  public static boolean replace(StringBuffer s, String[] toReplace, String[] replace, boolean caseSensitive) {
    if (s == null || toReplace == null || toReplace.length == 0) return false;
    if (replace != null && replace.length != toReplace.length)
      replace = null;
    if (!caseSensitive) {
      for (int i = 0; i < toReplace.length; i++)
        toReplace[i] = toReplace[i].toLowerCase();
      }
    boolean found = false;
    int k = 0;
    // The length is reread each pass because replace and delete change it.
    while (k < s.length()) {
      int match = matchIndex(s, k, toReplace, caseSensitive);
      if (match == -1) {
        k++;
      } else {
        if (replace != null && replace[match] != null) {
          s.replace(k, k + toReplace[match].length(), replace[match]);
          // Skips over the inserted text so it is not matched again.
          k += replace[match].length();
        } else {
          // k stays put because the following characters shift into position k. Example: removing
          // "a" from "xaay" deletes at 1 twice, giving "xy".
          s.delete(k, k + toReplace[match].length());
        }
        found = true;
      }
    }
    return found;
  }
  
  private static int matchIndex(StringBuffer s, int start, String[] trimChars, boolean caseSensitive) {
    int matchIndex = -1;
    int maxMatchLen = 0;
    char nextChar = s.charAt(start);
    for (int i = 0; i < trimChars.length; i++) {
      if (matchesAt(s, start, nextChar, trimChars[i], caseSensitive))
        // prefer longest match
        if (maxMatchLen < trimChars[i].length()) {
          maxMatchLen = trimChars[i].length();
          matchIndex = i;
        }
    }
    return matchIndex;
  }
  
  private static boolean matchesAt(StringBuffer s, int index, char nextChar, String s2, boolean caseSensitive) {
    if (!caseSensitive) nextChar = Character.toLowerCase(nextChar);
    if (nextChar != s2.charAt(0)) return false;
    int len = s2.length();
    // too long to match
    if (len > s.length() - index) return false;
    for (int i = 1; i < len; i++) {
      char c = s.charAt(index + i);
      if (!caseSensitive) c = Character.toLowerCase(c);
      if (c != s2.charAt(i)) return false;
    }
    return true;
  }

  /**
   * Removes all instances of a specific character.
   * @param text  the text to search
   * @param rem   the character to remove
   * @return      the string with all instances of rem removed
   */
  public static String removeChar(String text, char rem) {
    // Null in gives null out.
    if (null != text) {
      StringBuffer buffer = new StringBuffer(text.length());
      for (int i = 0;i < text.length();i++) {
        char c = text.charAt(i);
        if (c != rem) {
          buffer.append(c);
        }
      }
      return buffer.toString();
    }
    return null;
  }

  /**
   * Read character data from a file into a single string
   * assuming a default file encoding
   */
  public static String read(File file)
          throws FileNotFoundException, IOException {
    try {
      // A null encoding selects the platform default charset.
      return read(file, null);
    } catch (UnsupportedEncodingException ue) {
      // cannot happen with the default encoding
      return null;
    }
  }

  /**
   * Read character data from a file into a single string
   * assuming the given file encoding
   */
  public static String read(File inFile, String encoding)
          throws FileNotFoundException, UnsupportedEncodingException, IOException {
    // The stream is passed on to read(InputStream, String), which closes it after end of stream.
    InputStream inStream = new FileInputStream(inFile);
    return read(inStream, encoding);
  }

  /**
   * Read character data from a stream into a single string and close
   * the input stream
   */
  public static String read(InputStream inStream, String encoding)
          throws FileNotFoundException, UnsupportedEncodingException, IOException {
    final int len = 5000;
    InputStreamReader reader = null;
    if (encoding == null) {
      reader = new InputStreamReader(inStream);
    } else {
      reader = new InputStreamReader(inStream, encoding);
    }
    char[] buff = new char[len];
    StringBuffer result = new StringBuffer(len);
    int read = reader.read(buff);
    while (read != -1) {
      result.append(buff, 0, read);
      read = reader.read(buff);
    }
    // Closing the reader also closes inStream.
    reader.close();
    return result.toString();
  }

  /**
   * Write a string of character data to a file
   * using the default encoding
   */
  public static void write(File toFile, String toWrite)
          throws FileNotFoundException, IOException {
    try {
      write(toFile, toWrite, null);
    } catch (UnsupportedEncodingException ue) {
      // cannot happen with the default encoding
    }
  }

  /**
   * Write a string of character data to a file
   * using the given encoding
   */
  public static void write(File toFile, String toWrite, String encoding)
          throws FileNotFoundException, UnsupportedEncodingException, IOException {
    // An existing file is truncated.
    FileOutputStream outStream = new FileOutputStream(toFile);
    OutputStreamWriter writer = null;
    if (encoding == null) {
      writer = new OutputStreamWriter(outStream);
    } else {
      writer = new OutputStreamWriter(outStream, encoding);
    }
    writer.write(toWrite);
    // Closing flushes the writer's buffer; without it the end of the text can be lost.
    writer.close();
  }

  /**
   * Convert data that is encoded in UTF8 in an ISO-8859-1 format
   */
  public static String UTF8ToUnicode(String toConvert) throws UnsupportedEncodingException {
    if (toConvert != null) {
      // Each char of toConvert must hold one UTF-8 byte (0-255), which ISO-8859-1 turns back into
      // that byte. Example: chars U+00C3 U+00A9 become bytes C3 A9, decoded as U+00E9.
      return new String(toConvert.getBytes("ISO-8859-1"),"UTF-8");
    } else {
      return null;
    }
  }

  public static String[] UTF8ToUnicode(String[] toConvert) throws UnsupportedEncodingException {
    if (toConvert != null) {
      for (int i = 0; i < toConvert.length; i++) {
        // Converts in place and returns the same array.
        toConvert[i] = UTF8ToUnicode(toConvert[i]);
      }
      return toConvert;
    } else {
      return null;
    }
  }

  /**
   * Convert Unicode data into UTF8 encoding
   */
  public static String UnicodeToUTF8(String toConvert) throws UnsupportedEncodingException {
    if (toConvert != null) {
      // Inverse of UTF8ToUnicode: each char of the result holds one UTF-8 byte. Example: U+00E9
      // gives chars U+00C3 U+00A9.
      return new String(toConvert.getBytes("UTF-8"), "ISO-8859-1");
    } else {
      return null;
    }
  }

  /**
   * Convert character entities to real characters (ie &#169;)
   */
  public static String convertISOString(String toConvert) {
    if (toConvert == null) return null;
    // Text without '&' comes back unchanged; text before the first '&' is copied verbatim.
    int amp = toConvert.indexOf('&');
    if (amp == -1) return toConvert;
    char[] toConvCharArray = toConvert.toCharArray();
    // Sized to the input, because each entity shrinks to one char and the output is never longer.
    char[] converted = new char[toConvCharArray.length];
    System.arraycopy(toConvCharArray, 0, converted, 0, amp);
    int convernedLen = amp;
    for (int i = amp; i < converted.length; i++) {
      char curChar = toConvCharArray[i];
      /* Process entities */
      if (curChar == '&') {
        // Takes the next ';' anywhere later, so everything in between is treated as the entity
        // body.
        int end = toConvert.indexOf(';', i);
        if (end != -1) {
          // it's either &xxxx; format or &#nnn; format
          if (toConvCharArray[i+1] == '#') {
            converted[convernedLen++] = decodeEntity(toConvCharArray, i, end);
          } else {
            String entKey = toConvert.substring(i, end+1);
            // The key is the full "&name;" text and matching is case-sensitive, so "&Eacute;" and
            // "&eacute;" differ.
            Character entValue = (Character) entities.get(entKey);
            // if matches entity, use the value of the entity as
            // the converted value
            if (entValue != null) {
              converted[convernedLen++] = entValue.charValue();
            } else {
              // not entity, leave as is
              converted[convernedLen++] = curChar;
              end = i;
              int len = end-i;
              System.arraycopy(toConvCharArray, i+1, converted, convernedLen, len);
              convernedLen += len;
            }
          }
          // The loop's i++ then moves past the ';'.
          i = end;
        } else {
          // no terminating ';', leave as is
          converted[convernedLen++] = curChar;
        }
      } else {
        // not entity, leave as is
        converted[convernedLen++] = curChar;
      }
    }
    return String.valueOf(converted, 0, convernedLen);
  }

  /**
   * Given an array of char, a start index, and a match
   * index, this will decode the specified string into a char.
   * This should get called only after a match is found.
   * @param cbuf the char array containing the possible entity
   * @param start index of "&#" start characters
   * @param matchIdx the first non-digit char, should be ';'
   * @return the decoded char (a '?' if this could not be decoded
   * as a char from the entity number)
   */
  private static char decodeEntity(char[] cbuf, int start, int matchIdx) {
    int endOfEntCode = matchIdx;
    int base = 10;
    try {
      // "&#x" or "&#X" selects hex, and shifting start skips the 'x'. Example: "&#x41;" parses
      // "41" in base 16 to 65; "&#65;" parses "65" in base 10.
      if (cbuf[start+2] == 'x' || cbuf[start+2] == 'X') {
        base = 16;
        start++;
      }
      String entCode = new String(cbuf, start+2, endOfEntCode - (start+2));
      int cp = Integer.parseInt(entCode, base);
      return codePointToChar(cp);
    } catch (NumberFormatException nfe) {
      // A non-numeric or empty code, as in "&#;", decodes to '?'.
      return '?';
    }
  }

  /**
   * Convert a numeric value (codepoint) to a character.
   * Values between 128 and 159 are decoded as Windows-1252, all other
   * values as UTF-16BE.
   * @param cp the codepoint value
   * @return the corresponding UTF-16 character
   */
  private static char codePointToChar(int cp) {
    String encoding = "UTF-16BE";
    byte[] bytes = new byte[2];
    // Other values become two big-endian bytes. Example: 8364 gives msb 32 and lsb 172, bytes 0x20
    // 0xAC.
    if ( cp < 128 || cp > 159) {
      int msb = cp / 256;
      byte lsb = (byte) (cp - (msb * 256));
      bytes[0] = (byte) msb;
      bytes[1] = lsb;
    } else {
      // Values 128-159 are read as single windows-1252 bytes instead of C1 control codes.
      encoding = "windows-1252";
      bytes = new byte[1];
      bytes[0] = (byte) cp;
    }
    try {
      return new String(bytes, encoding).charAt(0);
    } catch (UnsupportedEncodingException uee) {
      return '?';
    }
  }

  /**
   * Built once at class load and only read afterwards.
   */
  private static Map entities = createEntityMap();

  private static Map createEntityMap() {
    Map entMap = new HashMap(150);
    entMap.put("&nbsp;",    new Character('\u0020'));
    entMap.put("&amp;",     new Character('\u0026'));
    entMap.put("&lt;",      new Character('\u003C'));
    entMap.put("&gt;",      new Character('\u003E'));
    entMap.put("&quot;",    new Character('\"'));
    entMap.put("&iexcl;",   new Character('\u00A1'));
    entMap.put("&cent;",    new Character('\u00A2'));
    entMap.put("&pound;",   new Character('\u00A3'));
    entMap.put("&curren;",  new Character('\u00A4'));
    entMap.put("&yen;",     new Character('\u00A5'));
    entMap.put("&brvbar;",  new Character('\u007C'));
    entMap.put("&sect;",    new Character('\u00A7'));
    entMap.put("&uml;",     new Character('\u00A8'));
    entMap.put("&copy;",    new Character('\u00A9'));
    entMap.put("&ordf;",    new Character('\u00AA'));
    entMap.put("&laquo;",   new Character('\u00AB'));
    entMap.put("&not;",     new Character('\u00AC'));
    entMap.put("&shy;",     new Character('\u00AD'));
    entMap.put("&reg;",     new Character('\u00AE'));
    entMap.put("&macr;",    new Character('\u00AF'));
    entMap.put("&deg;",     new Character('\u00B0'));
    entMap.put("&plusmn;",  new Character('\u00B1'));
    entMap.put("&sup1;",    new Character('\u00B9'));
    entMap.put("&sup2;",    new Character('\u00B2'));
    entMap.put("&sup3;",    new Character('\u00B3'));
    entMap.put("&acute;",   new Character('\u00B4'));
    entMap.put("&micro;",   new Character('\u00B5'));
    entMap.put("&para;",    new Character('\u00B6'));
    entMap.put("&middot;",  new Character('\u00B7'));
    entMap.put("&cedil;",   new Character('\u00B8'));
    entMap.put("&ordm;",    new Character('\u00BA'));
    entMap.put("&raquo;",   new Character('\u00BB'));
    entMap.put("&frac14;",   new Character('\u00BC'));
    entMap.put("&frac12;",  new Character('\u00BD'));
    entMap.put("&frac34;",  new Character('\u00BE'));
    entMap.put("&iquest;",  new Character('\u00BF'));
    entMap.put("&Agrave;",  new Character('\u00C0'));
    entMap.put("&Aacute;",  new Character('\u00C1'));
    entMap.put("&Acirc;",  new Character('\u00C2'));
    entMap.put("&Atilde;",  new Character('\u00C3'));
    entMap.put("&Auml;",    new Character('\u00C4'));
    entMap.put("&Aring;",  new Character('\u00C5'));
    entMap.put("&AElig;",  new Character('\u00C6'));
    entMap.put("&Ccedil;",  new Character('\u00C7'));
    entMap.put("&Egrave;",  new Character('\u00C8'));
    entMap.put("&Eacute;",  new Character('\u00C9'));
    entMap.put("&Ecirc;",  new Character('\u00CA'));
    entMap.put("&Euml;",    new Character('\u00CB'));
    entMap.put("&Igrave;",  new Character('\u00CC'));
    entMap.put("&Iacute;",  new Character('\u00CD'));
    entMap.put("&Icirc;",  new Character('\u00CE'));
    entMap.put("&Iuml;",    new Character('\u00CF'));
    entMap.put("&ETH;",    new Character('\u00D0'));
    entMap.put("&Ntilde;",  new Character('\u00D1'));
    entMap.put("&Ograve;",  new Character('\u00D2'));
    entMap.put("&Oacute;",  new Character('\u00D3'));
    entMap.put("&Ocirc;",  new Character('\u00D4'));
    entMap.put("&Otilde;",  new Character('\u00D5'));
    entMap.put("&Ouml;",    new Character('\u00D6'));
    entMap.put("&times;",   new Character('\u00D7'));
    entMap.put("&Oslash;",  new Character('\u00D8'));
    entMap.put("&Ugrave;",  new Character('\u00D9'));
    entMap.put("&Uacute;",  new Character('\u00DA'));
    entMap.put("&Ucirc;",  new Character('\u00DB'));
    entMap.put("&Uuml;",    new Character('\u00DC'));
    entMap.put("&Yacute;",  new Character('\u00DD'));
    entMap.put("&THORN;",  new Character('\u00DE'));
    entMap.put("&szlig;",  new Character('\u00DF'));
    entMap.put("&agrave;",  new Character('\u00E0'));
    entMap.put("&aacute;",  new Character('\u00E1'));
    entMap.put("&acirc;",  new Character('\u00E2'));
    entMap.put("&atilde;",  new Character('\u00E3'));
    entMap.put("&auml;",    new Character('\u00E4'));
    entMap.put("&aring;",  new Character('\u00E5'));
    entMap.put("&aelig;",  new Character('\u00E6'));
    entMap.put("&ccedil;",  new Character('\u00E7'));
    entMap.put("&egrave;",  new Character('\u00E8'));
    entMap.put("&eacute;",  new Character('\u00E9'));
    entMap.put("&ecirc;",  new Character('\u00EA'));
    entMap.put("&euml;",    new Character('\u00EB'));
    entMap.put("&igrave;",  new Character('\u00EC'));
    entMap.put("&iacute;",  new Character('\u00ED'));
    entMap.put("&icirc;",  new Character('\u00EE'));
    entMap.put("&iuml;",    new Character('\u00EF'));
    entMap.put("&eth;",    new Character('\u00F0'));
    entMap.put("&ntilde;",  new Character('\u00F1'));
    entMap.put("&ograve;",  new Character('\u00F2'));
    entMap.put("&oacute;",  new Character('\u00F3'));
    entMap.put("&ocirc;",  new Character('\u00F4'));
    entMap.put("&otilde;",  new Character('\u00F5'));
    entMap.put("&ouml;",    new Character('\u00F6'));
    entMap.put("&divide;",  new Character('\u00F7'));
    entMap.put("&oslash;",  new Character('\u00F8'));
    entMap.put("&ugrave;",  new Character('\u00F9'));
    entMap.put("&uacute;",  new Character('\u00FA'));
    entMap.put("&ucirc;",  new Character('\u00FB'));
    entMap.put("&uuml;",    new Character('\u00FC'));
    entMap.put("&yacute;",  new Character('\u00FD'));
    entMap.put("&thorn;",  new Character('\u00FE'));
    entMap.put("&yuml;",    new Character('\u00FF'));
    return entMap;
  }
}

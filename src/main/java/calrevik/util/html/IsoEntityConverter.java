package calrevik.util.html;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces HTML character references (&name;, &#n; and &#xh;) in a string with the characters they
 * stand for.
 */
public class IsoEntityConverter 
{

    // STATIC VARIABLES ========================================================
    
    public static final char INVALID_CHAR =  '?';
    
    /**
     * Static fields initialise in textual order, so both maps exist before any call, and nothing
     * modifies them afterwards.
     */
    private static final Map namedEntities = buildNamedEntities();
    
    private static final Map extraEntities = createExtraEntities();
    
    // PUBLIC STUFF ============================================================
    
    public static String convertISOString(String input)
    {
    if (input == null) return null;
    int position = input.indexOf('&');
    // A string without '&' is returned as the same instance.
    if (position == -1) return input;
    char[] inputChars = input.toCharArray();
    // Each reference is at least three chars and yields one char, and every other char yields one.
    // So offset never passes position, and an array of input length is enough.
    char[] chars = new char[inputChars.length];
    // Text before the first '&' is copied unchanged.
    System.arraycopy(inputChars, 0, chars, 0, position);
    int offset = position;
    for (int length = chars.length; position < length; position++)
        {
        char c = inputChars[position];
        if (c == '&')
           {
           int semicolon = input.indexOf(';', position);
           if (semicolon != -1)
              {
              // position + 1 is in range because the ';' found lies after the '&'.
              if (inputChars[position + 1] == '#') 
                  {
                  // Example: "&#65;" and "&#x41;" both give 'A'.
                  chars[offset++] = parseNumericEntity(inputChars, position, semicolon);
                  }
              else
                  {
                  String s = input.substring(position, semicolon + 1);
                  // The key includes '&' and ';' and the lookup is case-sensitive. "&Auml;" and
                  // "&auml;" differ, and "&AMP;" is not found.
                  Character ch = (Character) namedEntities.get(s);
                  if (ch != null)
                      {
                      chars[offset++] = ch.charValue();
                      }
                  else
                      {
                      // Consulted only when the named table has no entry.
                      Character extra = (Character) extraEntities.get(s);
                      if (extra != null) 
                          {
                          chars[offset++] = extra.charValue();
                          }
                      else
                          {
                          // unknown entity: copy it through unchanged
                          chars[offset++] = c;
                          semicolon = position;
                          int l = semicolon - position;
                          System.arraycopy(inputChars, position + 1, chars, offset, l);
                          offset += l;
                          }
                      }
                  }      
              // The loop increment then resumes just past the ';'.
              position = semicolon;
              }
           else
               {
               // No ';' follows, so the '&' is kept as an ordinary char.
               chars[offset++] = c;
               }
           }
        else
           {
           chars[offset++] = c;
           }
        }
    return String.valueOf(chars, 0, offset);
    }

    
    // ===================== PRIVATE STUFF ======================
    
    private static char parseNumericEntity(char[] inputChars, int pos, int semi)
    {
    // A malformed number such as "&#;" or "&#xZZ;" yields INVALID_CHAR '?', and the reference is
    // still consumed.
    char c = INVALID_CHAR;
    try {
       int radix = 10;
       // Digits start after "&#", or one char further after an 'x' or 'X', which also switches to
       // base 16. Example: "&#x41;" parses "41" in base 16 to 65.
       int start = pos + "&#".length();
       if ((inputChars[start] == 'x') || inputChars[start] == 'X')
           {
           start++;
           radix = 16;
           }
       String numericString = new String(inputChars, start, semi - start);
       c = codePointToChar(Integer.parseInt(numericString, radix));
    }
    catch (NumberFormatException nfe) { c = INVALID_CHAR; }
    return c;
    }    

    private static char codePointToChar(int codePoint)
    {
    char i;
    try {
        byte[] target;
        String targetEncoding;
        // Values 128 to 159 are read as one windows-1252 byte. The result is the character that
        // code page assigns to that byte, not the control code with that number.
        if (codePoint >= 128 && codePoint <= 159)
            { // Windows Special Character
            target        = new byte[1];
            target[0]     = (byte) codePoint;
            targetEncoding = "windows-1252";
            }
        else
            { // Unicode
            // Other values are split into a high and a low byte and read as UTF-16BE. Example: 233
            // gives bytes 0x00 0xE9, which is 'é'. Above 0xFFFF only the low 16 bits survive.
            target = new byte[2];
            int a1 = (int) codePoint / 256;
            int a0 = (int) codePoint - a1 * 256;
            target[0] = (byte) a1;
            target[1] = (byte) a0;
            targetEncoding = "UTF-16BE";
            }
        i = new String(target, targetEncoding).charAt(0);
    } 
    catch (UnsupportedEncodingException uee) 
    {
    i = INVALID_CHAR;
    }
    return i;
    }

    
     /** The resulting Map is created with an initial capacity of 150.
     */
    private static Map buildNamedEntities()
    {
    // Capacity 150 keeps the 100 entries below the default 0.75 load-factor threshold of 112, so
    // the map never rehashes.
    Map map = new HashMap(150);
    
    map.put("&nbsp;"      , new Character((char) 32)); // no-break space = non-breaking space, U+00A0 ISOnum
    map.put("&amp;"       , new Character((char) '&')); // ampersand, U+0026 ISOnum
    map.put("&lt;"        , new Character((char) 60)); // less-than sign, U+003C ISOnum
    map.put("&gt;"        , new Character((char) 62)); // greater-than sign, U+003E ISOnum
    map.put("&quot;"      , new Character((char) 34)); // quotation mark = APL quote, U+0022 ISOnum
    map.put("&iexcl;"     , new Character((char) 161)); // inverted exclamation mark, U+00A1 ISOnum
    map.put("&cent;"      , new Character((char) 162)); // cent sign, U+00A2 ISOnum
    map.put("&pound;"     , new Character((char) 163)); // pound sign, U+00A3 ISOnum
    map.put("&curren;"    , new Character((char) 164)); // currency sign, U+00A4 ISOnum
    map.put("&yen;"       , new Character((char) 165)); // yen sign = yuan sign, U+00A5 ISOnum
    map.put("&brvbar;"    , new Character((char) 124)); // broken bar = broken vertical bar, U+00A6 ISOnum
    map.put("&sect;"      , new Character((char) 167)); // section sign, U+00A7 ISOnum
    map.put("&uml;"       , new Character((char) 168)); // diaeresis = spacing diaeresis, U+00A8 ISOdia
    map.put("&copy;"      , new Character((char) 169)); // copyright sign, U+00A9 ISOnum
    map.put("&ordf;"      , new Character((char) 170)); // feminine ordinal indicator, U+00AA ISOnum
    map.put("&laquo;"     , new Character((char) 171)); // left-pointing double angle quotation mark = left pointing guillemet, U+00AB ISOnum
    map.put("&not;"       , new Character((char) 172)); // not sign, U+00AC ISOnum
    map.put("&shy;"       , new Character((char) 173)); // soft hyphen = discretionary hyphen, U+00AD ISOnum
    map.put("&reg;"       , new Character((char) 174)); // registered sign = registered trade mark sign, U+00AE ISOnum
    map.put("&macr;"      , new Character((char) 175)); // macron = spacing macron = overline = APL overbar, U+00AF ISOdia
    map.put("&deg;"       , new Character((char) 176)); // degree sign, U+00B0 ISOnum
    map.put("&plusmn;"    , new Character((char) 177)); // plus-minus sign = plus-or-minus sign, U+00B1 ISOnum
    map.put("&sup2;"      , new Character((char) 178)); // superscript two = superscript digit two = squared, U+00B2 ISOnum
    map.put("&sup3;"      , new Character((char) 179)); // superscript three = superscript digit three = cubed, U+00B3 ISOnum
    map.put("&acute;"     , new Character((char) 180)); // acute accent = spacing acute, U+00B4 ISOdia
    map.put("&micro;"     , new Character((char) 181)); // micro sign, U+00B5 ISOnum
    map.put("&para;"      , new Character((char) 182)); // pilcrow sign = paragraph sign, U+00B6 ISOnum
    map.put("&middot;"    , new Character((char) 183)); // middle dot = Georgian comma = Greek middle dot, U+00B7 ISOnum
    map.put("&cedil;"     , new Character((char) 184)); // cedilla = spacing cedilla, U+00B8 ISOdia
    map.put("&sup1;"      , new Character((char) 185)); // superscript one = superscript digit one, U+00B9 ISOnum
    map.put("&ordm;"      , new Character((char) 186)); // masculine ordinal indicator, U+00BA ISOnum
    map.put("&raquo;"     , new Character((char) 187)); // right-pointing double angle quotation mark = right pointing guillemet, U+00BB ISOnum
    map.put("&frac14;"    , new Character((char) 188)); // vulgar fraction one quarter = fraction one quarter, U+00BC ISOnum
    map.put("&frac12;"    , new Character((char) 189)); // vulgar fraction one half = fraction one half, U+00BD ISOnum
    map.put("&frac34;"    , new Character((char) 190)); // vulgar fraction three quarters = fraction three quarters, U+00BE ISOnum
    map.put("&iquest;"    , new Character((char) 191)); // inverted question mark = turned question mark, U+00BF ISOnum
    map.put("&Agrave;"    , new Character((char) 192)); // latin capital letter A with grave = latin capital letter A grave, U+00C0 ISOlat1
    map.put("&Aacute;"    , new Character((char) 193)); // latin capital letter A with acute, U+00C1 ISOlat1
    map.put("&Acirc;"     , new Character((char) 194)); // latin capital letter A with circumflex, U+00C2 ISOlat1
    map.put("&Atilde;"    , new Character((char) 195)); // latin capital letter A with tilde, U+00C3 ISOlat1
    map.put("&Auml;"      , new Character((char) 196)); // latin capital letter A with diaeresis, U+00C4 ISOlat1
    map.put("&Aring;"     , new Character((char) 197)); // latin capital letter A with ring above = latin capital letter A ring, U+00C5 ISOlat1
    map.put("&AElig;"     , new Character((char) 198)); // latin capital letter AE = latin capital ligature AE, U+00C6 ISOlat1
    map.put("&Ccedil;"    , new Character((char) 199)); // latin capital letter C with cedilla, U+00C7 ISOlat1
    map.put("&Egrave;"    , new Character((char) 200)); // latin capital letter E with grave, U+00C8 ISOlat1
    map.put("&Eacute;"    , new Character((char) 201)); // latin capital letter E with acute, U+00C9 ISOlat1
    map.put("&Ecirc;"     , new Character((char) 202)); // latin capital letter E with circumflex, U+00CA ISOlat1
    map.put("&Euml;"      , new Character((char) 203)); // latin capital letter E with diaeresis, U+00CB ISOlat1
    map.put("&Igrave;"    , new Character((char) 204)); // latin capital letter I with grave, U+00CC ISOlat1
    map.put("&Iacute;"    , new Character((char) 205)); // latin capital letter I with acute, U+00CD ISOlat1
    map.put("&Icirc;"     , new Character((char) 206)); // latin capital letter I with circumflex, U+00CE ISOlat1
    map.put("&Iuml;"      , new Character((char) 207)); // latin capital letter I with diaeresis, U+00CF ISOlat1
    map.put("&ETH;"       , new Character((char) 208)); // latin capital letter ETH, U+00D0 ISOlat1
    map.put("&Ntilde;"    , new Character((char) 209)); // latin capital letter N with tilde, U+00D1 ISOlat1
    map.put("&Ograve;"    , new Character((char) 210)); // latin capital letter O with grave, U+00D2 ISOlat1
    map.put("&Oacute;"    , new Character((char) 211)); // latin capital letter O with acute, U+00D3 ISOlat1
    map.put("&Ocirc;"     , new Character((char) 212)); // latin capital letter O with circumflex, U+00D4 ISOlat1
    map.put("&Otilde;"    , new Character((char) 213)); // latin capital letter O with tilde, U+00D5 ISOlat1
    map.put("&Ouml;"      , new Character((char) 214)); // latin capital letter O with diaeresis, U+00D6 ISOlat1
    map.put("&times;"     , new Character((char) 215)); // multiplication sign, U+00D7 ISOnum
    map.put("&Oslash;"    , new Character((char) 216)); // latin capital letter O with stroke = latin capital letter O slash, U+00D8 ISOlat1
    map.put("&Ugrave;"    , new Character((char) 217)); // latin capital letter U with grave, U+00D9 ISOlat1
    map.put("&Uacute;"    , new Character((char) 218)); // latin capital letter U with acute, U+00DA ISOlat1
    map.put("&Ucirc;"     , new Character((char) 219)); // latin capital letter U with circumflex, U+00DB ISOlat1
    map.put("&Uuml;"      , new Character((char) 220)); // latin capital letter U with diaeresis, U+00DC ISOlat1
    map.put("&Yacute;"    , new Character((char) 221)); // latin capital letter Y with acute, U+00DD ISOlat1
    map.put("&THORN;"     , new Character((char) 222)); // latin capital letter THORN, U+00DE ISOlat1
    map.put("&szlig;"     , new Character((char) 223)); // latin small letter sharp s = ess-zed, U+00DF ISOlat1
    map.put("&agrave;"    , new Character((char) 224)); // latin small letter a with grave = latin small letter a grave, U+00E0 ISOlat1
    map.put("&aacute;"    , new Character((char) 225)); // latin small letter a with acute, U+00E1 ISOlat1
    map.put("&acirc;"     , new Character((char) 226)); // latin small letter a with circumflex, U+00E2 ISOlat1
    map.put("&atilde;"    , new Character((char) 227)); // latin small letter a with tilde, U+00E3 ISOlat1
    map.put("&auml;"      , new Character((char) 228)); // latin small letter a with diaeresis, U+00E4 ISOlat1
    map.put("&aring;"     , new Character((char) 229)); // latin small letter a with ring above = latin small letter a ring, U+00E5 ISOlat1
    map.put("&aelig;"     , new Character((char) 230)); // latin small letter ae = latin small ligature ae, U+00E6 ISOlat1
    map.put("&ccedil;"    , new Character((char) 231)); // latin small letter c with cedilla, U+00E7 ISOlat1
    map.put("&egrave;"    , new Character((char) 232)); // latin small letter e with grave, U+00E8 ISOlat1
    map.put("&eacute;"    , new Character((char) 233)); // latin small letter e with acute, U+00E9 ISOlat1
    map.put("&ecirc;"     , new Character((char) 234)); // latin small letter e with circumflex, U+00EA ISOlat1
    map.put("&euml;"      , new Character((char) 235)); // latin small letter e with diaeresis, U+00EB ISOlat1
    map.put("&igrave;"    , new Character((char) 236)); // latin small letter i with grave, U+00EC ISOlat1
    map.put("&iacute;"    , new Character((char) 237)); // latin small letter i with acute, U+00ED ISOlat1
    map.put("&icirc;"     , new Character((char) 238)); // latin small letter i with circumflex, U+00EE ISOlat1
    map.put("&iuml;"      , new Character((char) 239)); // latin small letter i with diaeresis, U+00EF ISOlat1
    map.put("&eth;"       , new Character((char) 240)); // latin small letter eth, U+00F0 ISOlat1
    map.put("&ntilde;"    , new Character((char) 241)); // latin small letter n with tilde, U+00F1 ISOlat1
    map.put("&ograve;"    , new Character((char) 242)); // latin small letter o with grave, U+00F2 ISOlat1
    map.put("&oacute;"    , new Character((char) 243)); // latin small letter o with acute, U+00F3 ISOlat1
    map.put("&ocirc;"     , new Character((char) 244)); // latin small letter o with circumflex, U+00F4 ISOlat1
    map.put("&otilde;"    , new Character((char) 245)); // latin small letter o with tilde, U+00F5 ISOlat1
    map.put("&ouml;"      , new Character((char) 246)); // latin small letter o with diaeresis, U+00F6 ISOlat1
    map.put("&divide;"    , new Character((char) 247)); // division sign, U+00F7 ISOnum
    map.put("&oslash;"    , new Character((char) 248)); // latin small letter o with stroke, = latin small letter o slash, U+00F8 ISOlat1
    map.put("&ugrave;"    , new Character((char) 249)); // latin small letter u with grave, U+00F9 ISOlat1
    map.put("&uacute;"    , new Character((char) 250)); // latin small letter u with acute, U+00FA ISOlat1
    map.put("&ucirc;"     , new Character((char) 251)); // latin small letter u with circumflex, U+00FB ISOlat1
    map.put("&uuml;"      , new Character((char) 252)); // latin small letter u with diaeresis, U+00FC ISOlat1
    map.put("&yacute;"    , new Character((char) 253)); // latin small letter y with acute, U+00FD ISOlat1
    map.put("&thorn;"     , new Character((char) 254)); // latin small letter thorn with, U+00FE ISOlat1
    map.put("&yuml;"      , new Character((char) 255)); // latin small letter y with diaeresis, U+00FF ISOlat1
    
    return map;
    }
    
    private static Map createExtraEntities()
    {
    // Returned empty. Entries added here are found whenever the named table misses.
    Map map = new HashMap(150);
    return map;
    }
    
} // public class IsoEntityConverter

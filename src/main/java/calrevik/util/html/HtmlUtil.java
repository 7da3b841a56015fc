package calrevik.util.html;

import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.ParseException;
import HTTPClient.Util;

import calrevik.util.html.lexer.CharsetParser;
import calrevik.util.html.lexer.HtmlParseException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.StringCharacterIterator;

/**
 * Static helpers for choosing a character encoding for fetched pages and for escaping and
 * re-encoding strings.
 */
public class HtmlUtil 
{

    public static final String UNKNOWN_DATA_ENCODING = "unknownDataEncoding";
    public static final String DEFAULT_DATA_ENCODING  = "windows-1252";
    public static final String DEFAULT_QUERY_ENCODING = "UTF-8";
	   
    // STATIC DATA MEMBERS ===================================================
    
    private static CharsetParser charsetParser = new CharsetParser();
    
    // ===================== PUBLIC STUFF ======================
    
    public static String getEncoding(HTTPResponse httpResponse) 
        throws IOException, ModuleException
    {
    	
    // A missing header and a non-text type both raise IOException naming the value.
    String contentType = httpResponse.getHeader("Content-Type");
    if (contentType != null && contentType.toLowerCase().startsWith("text/"))
        { return getEncoding(contentType); }
    
    throw new IOException("Content-Type `" + contentType + "' is not a text type");
    
    }
    
    /**
     * Extracts the character encoding from a text/* Content-Type
     * by reading its "charset" parameter.  If the type cannot be
     * parsed, then <code>windows-1252</code> is returned.
     *
     */
    
    public static String getEncoding(String type) 
        throws IOException, ModuleException
    {
    // windows-1252 is kept only when the header cannot be parsed.
    String result = DEFAULT_DATA_ENCODING;
    try {
       result = Util.getParameter("charset", type);
    } 
    catch (ParseException pe) { } // ignore
    return result;
    }    

    /**
     * Returns the character encoding.  This is taken from the
     * Content-Type header, or if that is not available, it does a guess as to
     * the encoding by looking out for charset info in an HTML HEAD
     * element.
     */
    public static String getEncoding(HTTPResponse httpResponse, byte[] data) 
        {
        
        String encoding  = null;
        String charset   = null;
        
    	// If the header cannot be read, the body is not examined and windows-1252 is used.
    	try { charset = httpResponse.getHeader("Content-Type"); }
        catch (IOException ie) { return DEFAULT_DATA_ENCODING; }
        catch (ModuleException me) { return DEFAULT_DATA_ENCODING; }
     
        encoding  = getEncoding(charset, data);
        
        return encoding;
        }

     public static String getEncoding(String charset, byte[] data) 
         {
         
         String encoding = null;

         // take whatever follows "charset=" in the Content-Type value
         
         if (null != charset)
             {   
             charset = charset.trim();
             String key = "charset=";
             if (-1 != charset.indexOf(key))
                 {
                 // Takes everything after the first "charset=" up to the end of the value.
                 // Example: "text/html; charset=UTF-8" gives "UTF-8". The match is case-sensitive,
                 // so "Charset=" falls through to the document scan.
                 encoding = charset.substring(charset.indexOf(key)+key.length(), charset.length());
                 }
             }

         if (encoding == null)
             {
             // Otherwise look for the charset declared in the document itself

             synchronized(charsetParser) 
                 {
                 // data must be non-null whenever the header gave no charset.
                 charsetParser.reset(new ByteArrayInputStream(data));
                 try 
                     {
                     charsetParser.parse();
                     encoding = charsetParser.getCharset();
                     }
                 catch (HtmlParseException pe) 
                     { encoding = null; } 
                 finally 
                     { charsetParser.close(); }
                 }
             }

          // ISO-8859-1 is widened to windows-1252, which agrees with it except that bytes 0x80 to
          // 0x9F are printable characters. A charset found nowhere also ends in windows-1252.
          if (encoding != null)
              {
              encoding = encoding.trim();
              
              // try to make sure that <META ISO-8859-1> equals windows-1252
              if (encoding.equalsIgnoreCase("ISO-8859-1"))
                  { return DEFAULT_DATA_ENCODING; }
              return encoding;
              }
          else
              return DEFAULT_DATA_ENCODING;           

          } // getEncoding();
        
    // Writes the string to a file as UTF-8
    
    public static void dumpUnicodeToFile(String unicode, String filePath)
        {
        // The file is overwritten and the text ends with a newline. Failures are printed rather
        // than thrown.
        PrintWriter writer = null;
        
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
            writer.println(unicode);
            writer.flush();
        }
        catch(UnsupportedEncodingException ue) { ue.printStackTrace(); }
        catch(FileNotFoundException       fe) { fe.printStackTrace(); }
        finally { if (writer != null) writer.close(); }    

        } // dumpUnicodeToFile();
    
     /*
      *
      * safeEncode / safeDecode()
      *
      * Safe URLEncode/URLDecode methods; on failure the input is
      * returned unchanged
      *
      */

    public static String safeEncode(String aString)
        {
        // null and "" come back unchanged.
        if ((aString == null) || (aString.length() == 0))
           return aString;
        
    	String   result = null;
    	
        try 
            { result = URLEncoder.encode(aString, "UTF-8"); }
    	catch(UnsupportedEncodingException e) { result = aString; }

    	return result;
        }

    public static String safeDecode(String aString)
    	{
        if ((aString == null) || (aString.length() == 0))
           return aString;
        
    	String   result = null;
    	
        // Malformed escapes such as "%zz" raise IllegalArgumentException, which is caught here, so
        // the input comes back unchanged.
        try 
            { result = URLDecoder.decode(aString, "UTF-8"); }
    	catch(UnsupportedEncodingException e) { result = aString; }
        catch(Exception e)                    { result = aString; }

    	return result;
    	}
 
    public static String UTF8ToUnicode(String aString)
        throws UnsupportedEncodingException
        {

        if (aString != null) {
           // Reads a string whose chars are UTF-8 bytes held one per char. Example: "Ã©" (0xC3
           // 0xA9) becomes "é". Chars above U+00FF cannot be encoded and turn into '?'.
           String str = new String(aString.getBytes("ISO-8859-1"), "UTF-8");
           return str;
           }
        else
           return null;
        }
        
    public static String UnicodeToUTF8(String aString)
        throws UnsupportedEncodingException
        {

        if (aString != null) {
           // The reverse of UTF8ToUnicode: "é" becomes the two chars "Ã©".
           String str = new String(aString.getBytes("UTF-8"), "ISO-8859-1");
           return str;
           }
        else
           return null;
        }
                
    /**
     * getHTMLString()
     *
     * Used to escape TAGS and QUOTES for HTML display, this safeguards
     *        those requiring display of tags as opposed to render them for
     *        inspection etc.
     */

    public static String getHTMLString(String string) 
        {
        // null gives "". Only <, > and the double quote are replaced; & and ' pass through.
        if (string == null) 
           return "";

        char    ch;
        StringCharacterIterator iter = new StringCharacterIterator(string);
        StringBuffer buffer = new StringBuffer();

    	for (ch = iter.first(); ch != StringCharacterIterator.DONE; ch = iter.next()) 
            {
            switch(ch) 
                {
        	    case '<':
           			buffer.append("&lt;");
     			    break;

                case '>':
           			buffer.append("&gt;");
          	        break;
         	
                case '\"':
           			buffer.append("&quot;");
     			    break;
      	
               	default:
           			buffer.append(ch);
      			    break;
               }
           } // for all data

        return buffer.toString();
       }
    
   /**
    * getHTMLStringCR()
    *
    * returns the string with line feeds replaced by <br> and carriage returns removed
    */
      
    public static String getHTMLStringCR(String string) 
        {
 
        // string must be non-null. Example: "a\r\nb" becomes "a<br>\nb".
        char ch;
        StringCharacterIterator iter = new StringCharacterIterator(string);
        StringBuffer buffer = new StringBuffer();

    	for (ch = iter.first(); ch != StringCharacterIterator.DONE; ch = iter.next()) 
            {
            switch(ch) 
            {
            	case 0x0A:
           			buffer.append("<br>\n");
           			break;
           			
               	case 0x0D:
           			break;
 
               	default:
           			buffer.append(ch);
      			    break;
               }
           }

        return buffer.toString();
        }
    
} // public class HtmlUtil

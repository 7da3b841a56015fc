/*
 * Copies an HTML document from an input stream to an output stream, highlighting text runs that
 * match a list of expected strings in order. The instance is the handler for its own HtmlParser:
 * showMatches resets the match state and starts the parse, and the parser calls back the handle
 * methods, each re-emitting its token to the shared writer. Only the current expected entry is
 * compared, and advanceExpected takes the next one after each full match, so entries must occur in
 * document order. With a base URL, a BASE tag follows the HEAD start tag and a banner precedes the
 * BODY end tag. The match fields are per-call state, so overlapping calls on one instance would
 * share them.
 */
package calrevik.util.html;

import calrevik.util.html.lexer.HtmlParser;
import calrevik.util.html.lexer.HtmlParseException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

public class HtmlDecorator implements HtmlElementHandler 
{

    /**
     * Created anew by each showMatches call and used by every handler; handlers reached before any
     * showMatches call would find it null.
     */
    private PrintWriter writer;
    private HtmlParser  parser = null;
	/**
	 * Iterator over the caller's entries, consumed one at a time by advanceExpected.
	 */
	private Iterator    matches;
	/**
	 * Trimmed current entry; null once the list is used up, which turns matching off so text
	 * passes through unchanged.
	 */
	private String      expectedText;
	private String      baseUrl;
	/**
	 * True while a match spans several text callbacks; matchedText then accumulates the raw,
	 * untrimmed pieces held back from output.
	 */
	private boolean     inMatch = false;
	private String      matchedText;
    /**
     * Never changed here, so entity decoding always runs before comparison.
     */
    private boolean     convertEntities = true;

	// C'tor
	//
	public HtmlDecorator()
	{
		super();
 
        // Passing this instance makes the parser deliver its callbacks to the handle methods
        // below.
        parser = new HtmlParser(this);
	}
 
	/**
	 * No base URL means no BASE tag and no banner.
	 */
	public void showMatches(List     matchEntries, 
                            InputStream srcData, 
                            OutputStream outData)
	{
    	showMatches(null, matchEntries, srcData, outData);
       
	}
    
    public void showMatches(String     baseUrl, 
                            List     matchEntries, 
                            InputStream srcData, 
                            OutputStream outData)
	{
    	// windows-1252 is used for both reading the source and writing the output.
    	showMatches(baseUrl, matchEntries, srcData, outData, "windows-1252");
	}    
    
    public void showMatches(String     baseUrl, 
                            List     matchEntries, 
                            InputStream srcData, 
                            OutputStream outData,
                            String      encoding)
	{
	// Nullcheck it
	//
	if ((matchEntries == null) || (matchEntries.size() == 0))
	   return;
	// With no entries or no streams, nothing is written, not even an unhighlighted copy.
	if ((srcData == null) || (outData == null))
	   return;

	this.baseUrl = baseUrl;

	// Clears a pending match left over from an earlier call.
	inMatch = false;
	matchedText = null;

        // Get the ordered display list into iterator for parsing 
        // against
        //

        matches = matchEntries.iterator();
		// Entries are cast to String, so a non-String element throws ClassCastException here or in
		// advanceExpected.
		if (matches.hasNext())
  		   expectedText = ((String)matches.next()).trim();
        else
		   expectedText = null;          
 
	try
	{
            	// Reader and writer share one encoding, so the output keeps the source's character
            	// set.
            	writer = new PrintWriter(new OutputStreamWriter(outData, encoding));
                parser.parse(new InputStreamReader(srcData, encoding));
	}
	catch(UnsupportedEncodingException e)
    {
    }
	catch(HtmlParseException e)
    {
    }

	System.out.flush();
	}

	// handleText() - (interface HtmlElementHandler)
	//
	public void handleText(String theText, int flags) 
	{
	
	// Nullcheck it
	//
	if ((theText == null) || (theText.length() == 0)) 
	   return;
	 
	// The trimmed copy is only compared; theText, with its original spacing, is what gets written.
	String text = theText.trim();

        // Whitespace-only text, or nothing left to look for:
        // output the text as it is
        if (text.length() == 0 || expectedText == null)
           {
               // Output text
               writer.print(theText);
           }
        else    
           {
               // Decode entities so the text compares against the
               // expected match
               //                                       
               if (convertEntities)
                  {
                      // For example, "Fish &amp; Chips" becomes "Fish & Chips" and can then equal
                      // the entry "Fish & Chips".
                      text = IsoEntityConverter.convertISOString(text);
                  }
        
               // A single run equal to the whole entry is wrapped in a yellow-background bold
               // element, and matching moves to the next entry.
               if (!inMatch && expectedText.equals(text))
                  {
                      // Output text, and a qualified newline char
                      writer.print("<B style=\"color:black;background-color:#ffff66\">");
                      writer.print(theText);
                      writer.print("</b>");
                      writer.println();
                      writer.flush();

                      // And advance our expectation ;-)
                      advanceExpected();
                   }
               else if (inMatch && expectedText.endsWith(text))
                   {
                     
                       inMatch = false;

                      // Output text, and a qualified newline char
                      writer.print("<B style=\"color:black;background-color:#ffff66\">");
                      writer.print(matchedText);
                      writer.print(theText);
                      writer.print("</b>");
                      writer.println();
                      writer.flush();

                      // And advance our expectation ;-)
                      advanceExpected();
                   }
               else if (!inMatch && expectedText.startsWith(text))
                    {
                        inMatch = true;
                        matchedText = theText;
                    }
                else if (inMatch)
                    {
                        // A middle piece found anywhere inside the entry extends the pending
                        // match.
                        if (expectedText.indexOf(text) >= 0)
                            {
                                matchedText += theText;
                            }
                        else
                           {
                                // Otherwise the pending match is dropped and the held text plus
                                // this run are written unhighlighted; expectedText is kept, so
                                // later text can still match it.
                                inMatch = false;
                                writer.print(matchedText);
                                writer.print(theText);
                                writer.println();
                                writer.flush();
                           }
                    }
               else
                    {
                        // Text that matches nothing is written with a newline added.
                        writer.print(theText);
                        writer.println();
                        writer.flush();
                    }
            }
	} // handleText()
  
	// handleStartTag() - (interface HtmlElementHandler)
	//
	public void handleStartTag(String theType, String theKeys, int flags) 
	{
	// Rebuilds the start tag from its name and raw attribute string; the space and attributes are
	// left out when the string is null.
	writer.print('<');
	writer.print(theType);
	if ((theKeys != null)) 
	   {
		writer.print(' ');
		writer.print(theKeys);
	   }
	writer.print('>');
	writer.println();

	// Are we to set the base url tag ?
	//
	if (baseUrl != null)
	   {
		// Written right after the HEAD start tag so the page's relative links resolve against
		// baseUrl.
		if (theType.equalsIgnoreCase("HEAD"))
		   {
			writer.print("<BASE HREF=\"");
			writer.print(baseUrl);
			writer.print("\">");
			writer.println();
		   }
	   }
	 writer.flush();

	} // handleStartTag()
  
	// handleEndTag() - (interface HtmlElementHandler)
	//
	public void handleEndTag(String theType, int flags) 
	{
	// Are we to set the style header ?
	//
	if (baseUrl != null)
	   {
		// The banner is inserted just before the BODY end tag, so it appears at the end of the
		// page body.
		if (theType.equalsIgnoreCase("BODY"))
		   {	
 			writeStyleHeader();
		   }
	   }

	// Names that begin with "<!" are written as they stand rather than wrapped in "</...>".
	if (theType.startsWith("<!"))
	   writer.print(theType);
	else
	   {
  	      	writer.print("</");
		writer.print(theType);
		writer.print('>');
	   }
	writer.println();
	writer.flush();
	} // handleEndTag()
 
	// handleDocType() - (interface HtmlElementHandler)
	//
	public void handleDocType(String theText, int flags) 
		{
		writer.print(theText);
	    writer.println();
		writer.flush();
		}
  
	// handleComment() - (interface HtmlElementHandler)
	//
	public void handleComment(String theText, int flags) 
		{
		writer.print(theText);
	    writer.println();
		writer.flush();
		}
  
	// handleSpecialCharacter() - (interface HtmlElementHandler)
	//
	public void handleSpecialCharacter(String theText, int flags) 
		{
		// Unlike the other handlers, no newline is added, keeping the character inline with its
		// surrounding text.
		writer.print(theText);
		writer.flush();
		}
  
	/**
	 * Moves to the next trimmed entry, or null to stop matching; it leaves inMatch as it is, so
	 * callers clear it first where needed.
	 */
	private void advanceExpected()
		{
		if (matches.hasNext())
  		   expectedText = ((String)matches.next()).trim();
        else
		   expectedText = null;        
		}

	/**
	 * Writes a style block defining three classes and a three-row table whose middle cell links
	 * back to baseUrl; its image paths are relative, so they resolve against the inserted BASE
	 * URL.
	 */
	private void writeStyleHeader()
		{
		writer.println();

		writer.println("\t\t<!-- ====================================================== -->");
		writer.println("\t\t<!-- Watch Header                                                 -->");
		writer.println("\t\t<!-- ====================================================== -->");
		writer.println();

		writer.println("<STYLE type=\"text/css\">");

		writer.println("   .bigtitle  { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 14pt; font-weight: normal; color: #000000; }");
		writer.println("   .textresult { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 13px; color: #000000;}");
		writer.println("   .smalltext { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; color: #000000}");

		writer.println("</STYLE>");
		writer.println();

		writer.println("\t\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		writer.println("\t\t  <tr>");
 		writer.println("\t\t\t<td bgcolor=\"#CCCC99\" valign=\"top\" align=\"left\"><img src=\"data/corner-small.gif\" width=\"14\" height=\"60\"></td>");
		writer.println("\t\t\t<td bgcolor=\"#CCCC99\" width=\"20%\"  align=\"left\"><img src=\"data/logo-small.gif\" width=\"80\" height=\"50\"></td>");
		writer.println("\t\t\t<td bgcolor=\"#CCCC99\" class=\"textresult\" width=\"80%\" align=\"left\">");
		// baseUrl is written as given, both as the link target and as the visible link text.
		writer.print("Go to original page: "); writer.print("<a href=\""); writer.print(baseUrl); writer.print("\">"); writer.print(baseUrl); writer.print("</a>");
		writer.println();
		writer.println("\t\t\t</td>");
		writer.println("\t\t  </tr>");
		writer.println("\t\t  <tr bgcolor=\"#CCCC99\">");
		writer.println("\t\t\t<td bgcolor=\"#CCCC99\" colspan=\"3\"><img src=\"data/spacer.gif\" width=\"100%\" height=\"8\"></td>");
		writer.println("\t\t  </tr>");
		writer.println("\t\t  <tr>");
		writer.println("\t\t\t<td bgcolor=\"#000000\" colspan=\"3\"><img src=\"data/spacer.gif\" width=\"1\" height=\"1\"></td>");
		writer.println("\t\t  </tr>");
		writer.println("\t\t</table>");

		writer.println();
		writer.println("\t\t<!-- ====================================================== -->");
		writer.println("\t\t<!-- Watch Header                                                 -->");
		writer.println("\t\t<!-- ====================================================== -->");
		writer.println();
}

} // class HtmlDecorator

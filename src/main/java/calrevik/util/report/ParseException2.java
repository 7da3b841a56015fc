package calrevik.util.report;

/**
 * This exception is thrown when parse errors are encountered.
 * You can explicitly create objects of this exception type by
 * calling the method generateParseException in the generated
 * parser.
 */
public class ParseException2 extends Exception {
  /**
   * This constructor is used by the generated parser to
   * build specialized ParseException objects.
   */
  public ParseException2(Token2 currentTokenVal,
		        int[][] expectedTokenSequencesVal,
		        String[] tokenImageVal)
  {
    super("");
    specialConstructor = true;
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  /**
   * These constructors create a plain exception: the fields
   * "currentToken", "expectedTokenSequences" and "tokenImage" are left
   * unset and the message is the one given, as documented in "Throwable".
   */

  public ParseException2() {
    specialConstructor = false;
  }

  public ParseException2(String message) {
    super(message);
    specialConstructor = false;
  }

  /**
   * This is the last token that has been consumed successfully.  If
   * this object has been created due to a parse error, the token
   * following this token will (therefore) be the first error token.
   */
  public Token2 currentToken;

  /**
   * Each entry in this array is an array of integers.  Each array
   * of integers represents a sequence of tokens (by their ordinal
   * values) that is expected at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /**
   * This is a reference to the "tokenImage" array of the generated
   * parser within which the parse error occurred.  This array is
   * defined in the generated ...Constants interface.
   */
  public String[] tokenImage;

  /**
   * It uses "currentToken" and "expectedTokenSequences" to generate a parse
   * error message and returns it.  If this object has been created
   * due to a parse error, and you do not catch it (it gets thrown
   * from the parser) the correct error message
   * gets displayed.
   */
  private String initialise(Token2 currentToken,
                           int[][] expectedTokenSequences,
                           String[] tokenImage) {
    String eol = lineSeparator;
    StringBuffer expected = new StringBuffer();
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(" ");
      }
      if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(eol).append("    ");
    }
    String retval = "Encountered \"";
    Token2 tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) retval += " ";
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += addEscapes(tok.image);
      tok = tok.next; 
    }
    retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
    retval += "." + eol;
    if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + eol + "    ";
    } else {
      retval += "Was expecting one of:" + eol + "    ";
    }
    retval += expected.toString();
    return retval;
  }

  /**
   * The end of line string for this machine.
   */
  protected String lineSeparator = System.getProperty("line.separator", "\n");
  
  /**
   * Used to convert raw characters to their escaped version
   * when these raw version cannot be used as part of an ASCII
   * string literal.
   */
  protected String addEscapes(String str) {
      StringBuffer retval = new StringBuffer();
      char ch;
      for (int i = 0; i < str.length(); i++) {
        switch (str.charAt(i))
        {
           case 0 :
              break;
           case '\b':
              retval.append("\\b");
              break;
           case '\t':
              retval.append("\\t");
              break;
           case '\n':
              retval.append("\\n");
              break;
           case '\f':
              retval.append("\\f");
              break;
           case '\r':
              retval.append("\\r");
              break;
           case '\"':
              retval.append("\\\"");
              break;
           case '\'':
              retval.append("\\\'");
              break;
           case '\\':
              retval.append("\\\\");
              break;
           default:
              if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                 String s = "0000" + Integer.toString(ch, 16);
                 retval.append("\\u" + s.substring(s.length() - 4, s.length()));
              } else {
                 retval.append(ch);
              }
              break;
        }
      }
      return retval.toString();
   }

   /**
    * Whether this object was built from parser state; only then is the
    * detailed error message generated.
    */
   protected boolean specialConstructor;

   public String getMessage() {
      if (!specialConstructor) {
         return super.getMessage();
      }
      return initialise(currentToken, expectedTokenSequences, tokenImage);
   }
}

package calrevik.lang;

/**
 * This exception is thrown when parse errors are encountered.
 * You can explicitly create objects of this exception type by
 * calling the method generateParseException in the parser.
 */
public class ParseException extends Exception {

  /**
   * This constructor is used by the parser to build specialized
   * ParseException objects.
   */
  public ParseException(Token currentTokenVal, int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
    super("");
    specialConstructor = true;
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  /**
   * Creates a plain exception: the fields "currentToken",
   * "expectedTokenSequences" and "tokenImage" are left unset.
   */
  public ParseException() {
    specialConstructor = false;
  }

  /**
   * This is the last token that has been consumed successfully.  If
   * this object has been created due to a parse error, the token
   * following this token will (therefore) be the first error token.
   */
  public Token currentToken;

  /**
   * Each entry is a sequence of tokens (by their kinds) that is expected
   * at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /** The "tokenImage" array of SafirConstants. */
  public String[] tokenImage;

  /** Whether this object was built from parser state. */
  protected boolean specialConstructor;

  public String getMessage() {
    if (!specialConstructor) {
      return super.getMessage();
    }
    Token tok = currentToken.next;
    StringBuffer retval = new StringBuffer("Encountered \"");
    retval.append(tok.kind == 0 ? tokenImage[0] : tok.image);
    retval.append("\" at line " + tok.beginLine + ", column " + tok.beginColumn + ".");
    retval.append(expectedTokenSequences.length == 1 ? " Was expecting:" : " Was expecting one of:");
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        retval.append(' ').append(tokenImage[expectedTokenSequences[i][j]]);
      }
    }
    return retval.toString();
  }
}

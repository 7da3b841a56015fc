package calrevik.lang;

/**
 * A token of a Safir expression, as built by the SafirTokenManager.
 */
public class Token {

  /** The kind of this token, one of the codes of SafirConstants. */
  public int kind;

  /** Position of the first character of this token in the expression. */
  public int beginLine, beginColumn;

  /** The exact text of this token (a phrase keeps its quotes). */
  public String image;

  /** The next token, once the parser has read it. */
  public Token next;

  public static Token newToken(int ofKind) {
    Token t = new Token();
    t.kind = ofKind;
    return t;
  }
}

package calrevik.util.report;

/**
 * A token of an RTL template, as read by the <code>TokenManager</code>.
 */
public class Token2 {
    /** The kind of the token, one of the indexes of <code>ParserConstants.tokenImage</code>. */
    public int kind;
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;
    /** The text of the token. */
    public String image;
    /** The token that follows, once the parser has read it. */
    public Token2 next;

    public Token2() {
    }

    public static Token2 newToken(int kind) {
        Token2 t = new Token2();
        t.kind = kind;
        return t;
    }
}

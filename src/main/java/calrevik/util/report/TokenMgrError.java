package calrevik.util.report;

/**
 * Thrown by the <code>TokenManager</code> on text that no token matches.
 */
public class TokenMgrError extends Error {
    /** The reason given by the token manager: 0 for a lexical error. */
    int errorCode;

    public TokenMgrError(String message, int reason) {
        super(message);
        errorCode = reason;
    }

    public TokenMgrError(boolean EOFSeen, int lexState, int errorLine, int errorColumn,
            String errorAfter, char curChar, int reason) {
        this("Lexical error at line " + errorLine + ", column " + errorColumn
                + ".  Encountered: "
                + (EOFSeen ? "<EOF> " : "\"" + curChar + "\" (" + (int) curChar + "), ")
                + "after : \"" + errorAfter + "\"", reason);
    }
}

package calrevik.util;

/**
 * Exception that means the syntax of a regular expression is not correct.
 */
public class RegexSyntaxException extends Exception {

    /**
     * Exception constructor
     * @param regexp the regular expression having problem
     */
    public RegexSyntaxException(String regexp) {
        super("Syntax of regular expression ["+regexp+"] is not correct.");
    }

    /**
     * Exception constructor
     * @param regexp the regular expression having problem
     * @param cause the root cause of the problem
     */
    public RegexSyntaxException(String regexp, String cause) {
      // The cause is only appended as text after a newline; no Throwable cause is chained.
      super("Syntax of regular expression ["+regexp+"] is not correct,\ncaught: "+cause);
    }
}

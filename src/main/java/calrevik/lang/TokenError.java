package calrevik.lang;

/**
 * Lexical error of a Safir expression, thrown by the SafirTokenManager.
 */
public class TokenError extends Error {

  public TokenError(String message) {
    super(message);
  }
}

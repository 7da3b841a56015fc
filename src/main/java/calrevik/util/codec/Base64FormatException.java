package calrevik.util.codec;

/**
 * Thrown when the input of a Base64Decoder is not valid Base64.
 */
public class Base64FormatException extends Exception {

  public Base64FormatException(String msg) {
    super(msg);
  }
}

package calrevik.util.codec;

/**
 * Thrown when an encoded input (e.g. BinHex) cannot be decoded.
 */
public class DecodeException extends Exception {

  public DecodeException(String msg) {
    super(msg);
  }
}

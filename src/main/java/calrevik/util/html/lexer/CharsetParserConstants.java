package calrevik.util.html.lexer;

/**
 * Token literal values and constants.
 */
public interface CharsetParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int COMMENT_START = 1;
  /** RegularExpression Id. */
  int DECL_START = 2;
  /** RegularExpression Id. */
  int SCRIPT_START = 3;
  /** RegularExpression Id. */
  int PERCENT_START = 4;
  /** RegularExpression Id. */
  int TAG_START = 5;
  /** RegularExpression Id. */
  int TAG_END = 7;
  /** RegularExpression Id. */
  int CHARSET_ATTR = 9;
  /** RegularExpression Id. */
  int EQUALS = 11;
  /** RegularExpression Id. */
  int CHARSET_VALUE = 12;
  /** RegularExpression Id. */
  int TAG_END_CHARSET = 14;
  /** RegularExpression Id. */
  int DASH = 17;
  /** RegularExpression Id. */
  int PERCENT = 20;
  /** RegularExpression Id. */
  int SCRIPT_END = 23;

  /** Lexical state. */
  int DEFAULT_STATE = 0;
  /** Lexical state. */
  int IN_TAG_STATE = 1;
  /** Lexical state. */
  int IN_SCRIPT_STATE = 2;
  /** Lexical state. */
  int IN_COMMENT_STATE = 3;
  /** Lexical state. */
  int IN_PERCENT_STATE = 4;
  /** Lexical state. */
  int IN_HEAD_STATE = 5;
  /** Lexical state. */
  int IN_ATTR_STATE = 6;
  /** Lexical state. */
  int IN_CHARSET_STATE = 7;

  /** Literal token values. */
  String[] tokenImages = {
    "<EOF>", 
    "\"<!--\"", 
    "\"<!\"", 
    "\"<script\"", 
    "\"<%\"", 
    "<TAG_START>", 
    "<token of kind 6>", 
    "\">\"", 
    "<token of kind 8>", 
    "\"charset\"", 
    "<token of kind 10>", 
    "\"=\"", 
    "<CHARSET_VALUE>", 
    "<token of kind 13>", 
    "\">\"", 
    "<token of kind 15>", 
    "\"-\"", 
    "\"-->\"", 
    "<token of kind 18>", 
    "\"%\"", 
    "\"%>\"", 
    "<token of kind 21>", 
    "\"<\"", 
    "<SCRIPT_END>", 
  };

}

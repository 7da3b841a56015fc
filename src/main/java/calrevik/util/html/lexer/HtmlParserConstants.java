package calrevik.util.html.lexer;

/**
 * Token literal values and constants.
 */
public interface HtmlParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int START_TAG = 2;
  /** RegularExpression Id. */
  int END_TAG = 3;
  /** RegularExpression Id. */
  int COMMENT = 4;
  /** RegularExpression Id. */
  int DOCTYPE = 5;
  /** RegularExpression Id. */
  int QUOTE = 6;
  /** RegularExpression Id. */
  int LT = 7;
  /** RegularExpression Id. */
  int GT = 8;
  /** RegularExpression Id. */
  int STRING = 9;
  /** RegularExpression Id. */
  int GT_END = 11;
  /** RegularExpression Id. */
  int ATTRLIST = 12;

  /** Lexical state. */
  int DEFAULT_STATE = 0;
  /** Lexical state. */
  int IN_TAG_STATE = 1;

  /** Literal token values. */
  String[] tokenImages = {
    "<EOF>", 
    "<token of kind 1>", 
    "<STAG>", 
    "<ETAG>", 
    "<COMMENT>", 
    "<DOCTYPE>", 
    "\"\\\"\"", 
    "\"<\"", 
    "\">\"", 
    "<STRING>", 
    "<token of kind 10>", 
    "\">\"", 
    "<ATTRLIST>", 
  };

}

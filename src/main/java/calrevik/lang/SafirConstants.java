/*
 * Numeric token kinds, lexical states and printable token images for the filtering-expression
 * grammar. Each token kind is also its index in tokenImage, so tokenImage[AND] is "<AND>"; indices
 * 1 to 4 hold whitespace images that have no named constant.
 */
package calrevik.lang;

/**
 * Interface containing constants for the generated classes
 *
 */
public interface SafirConstants {

  // Lexical analysis
  
  int     EOF                  = 0;
  
  // Filtering expression grammar
  
  int     LEFT                 = 5;
  /**
   * The parenthesis and quote kinds 5 to 7 line up with the "(", ")" and "\"" entries of
   * tokenImage.
   */
  int     RIGHT                = 6;
  int     DOUBLECITE           = 7;
  int     AND                  = 8;
  int     OR                   = 9;
  int     ANDNOT               = 10;
  int     NEAR                 = 11;
  int     WITHIN               = 12;
  
  /**
   * Comparison operators; SafirEval and SafirMatch switch on these values through Token.kind.
   */
  int     CONTAINS             = 13;
  int     EQUALS_TO            = 14;
  int     EQUALS               = 15;
  int     LOWER                = 16;
  int     GREATER              = 17;
  int     EQULOWER             = 18;
  int     EQUGREATER           = 19;
  int     AFTER                = 20;
  int     BEFORE               = 21;
  int     BETWEEN              = 22;
  
  /**
   * Value-literal token kinds, kept in the same numbering as their tokenImage entries.
   */
  int     POSITIVE             = 23;
  int     CONSTANT             = 24;
  int     DATE                 = 25;
  int     FLOAT                = 26;
  int     INTEGER              = 27;
  int     DIGIT                = 28;
  
  int     PHRASE               = 29;
  int     WORD                 = 30;
  
  int     COMMA                = 31;
  
  // Recursive descent parse of filtering expression
  
  int     NUMERIC_VALUE        = 32;
  /**
   * DATE_VALUE (33) is the last kind and matches the final tokenImage entry, so the array length
   * is 34.
   */
  int     DATE_VALUE           = 33;
  
  // Lexical states
  
  int     DEFAULT              = 0;
  
  // Filtering expression grammar
  
  int     REGULAR_PARSING      = 1;  // default parsing
  /**
   * Lexical states form a separate numbering from token kinds, so DEFAULT sharing the value 0 with
   * EOF does not clash.
   */
  int     BETWEEN_PARSING      = 2;  // "between ... and"
  
  // Lexical tokens

  String[] tokenImage = {
    "<EOF>", 
    "\"\\n\"",
    "\"\\r\"",
    "\"\\t\"",
    "\" \"",
    "\"(\"", 
    "\")\"",
    "\"\\\"\"",
    "<AND>",
    "<OR>",
    "<ANDNOT>",
    "<NEAR>",
    "<WITHIN>",
    "\"CONTAINS\"",
    "\"EQUALS\"",
    "\"=\"",
    "\"<\"",
    "\">\"",
    "\"<=\"",
    "\">=\"",
    "\"AFTER\"",
    "\"BEFORE\"",
    "\"BETWEEN\"",
     "<POSITIVE>",
     "<CONSTANT>",
     "<DATE>",
     "<FLOAT>",
     "<INTEGER>",
     "<DIGIT>",
     "<PHRASE>",
     "<WORD>",
     "\",\"",
    "<NUMERIC_VALUE>",
    "<DATE_VALUE>"
  };
}

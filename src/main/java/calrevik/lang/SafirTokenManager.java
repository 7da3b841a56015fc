package calrevik.lang;

import java.io.IOException;

/**
 * Lexer of Safir expressions (token kinds and lexical states of SafirConstants).
 * <p>
 * An expression starts in the DEFAULT state with its operator: CONTAINS, EQUALS,
 * =, &lt;, &gt;, &lt;=, &gt;=, AFTER and BEFORE switch to REGULAR_PARSING, BETWEEN
 * switches to BETWEEN_PARSING.  In REGULAR_PARSING the operands are phrases
 * (with their quotes), words, numbers and YYYY-MM-DD dates, joined by AND, OR,
 * ANDNOT, NEAR and WITHIN (optionally followed by a distance in parentheses).
 * In BETWEEN_PARSING only two numbers or two dates separated by a comma are
 * accepted.  The end of the input gives an EOF token whose image is "\n".
 */
public class SafirTokenManager implements SafirConstants {

  protected CharStream input_stream;
  protected int        curLexState = DEFAULT;

  public SafirTokenManager(CharStream stream) {
    input_stream = stream;
  }

  public void reInit(CharStream stream) {
    input_stream = stream;
    curLexState = DEFAULT;
  }

  public Token getNextToken() {
    Token t = new Token();
    char c;
    try {
      do {
        c = input_stream.beginToken();
      } while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
      t.beginLine = input_stream.getBeginLine();
      t.beginColumn = input_stream.getBeginColumn();
      t.kind = scan(c);
      t.image = input_stream.getImage();
    } catch (IOException e) {
      t.kind = EOF;
      t.image = "\n";
      t.beginLine = input_stream.getBeginLine();
      t.beginColumn = input_stream.getBeginColumn();
    }
    return t;
  }

  private int scan(char c) throws IOException {
    switch (c) {
      case '(':
        return LEFT;
      case ')':
        return RIGHT;
      case '"':
        try {
          while (input_stream.readChar() != '"') {
          }
        } catch (IOException e) {
          throw error("unterminated phrase " + input_stream.getImage());
        }
        return PHRASE;
      case '=':
        return operator(EQUALS);
      case '<':
        return operator(next('=') ? EQULOWER : LOWER);
      case '>':
        return operator(next('=') ? EQUGREATER : GREATER);
      case ',':
        if (curLexState == BETWEEN_PARSING) {
          return COMMA;
        }
    }
    try {
      while (!isDelimiter(input_stream.readChar())) {
      }
      input_stream.backup(1);
    } catch (IOException e) {
      // the word ends with the input
    }
    String word = input_stream.getImage();

    if (curLexState == BETWEEN_PARSING) {
      if (isDate(word)) {
        return DATE_VALUE;
      }
      if (isNumber(word)) {
        return NUMERIC_VALUE;
      }
      throw error("not a number or a date: " + word);
    }
    if (word.equals("AND")) return AND;
    if (word.equals("OR")) return OR;
    if (word.equals("ANDNOT")) return ANDNOT;
    if (word.equals("NEAR")) return NEAR;
    if (word.equals("WITHIN")) return WITHIN;
    if (word.equals("CONTAINS")) return operator(CONTAINS);
    if (word.equals("EQUALS")) return operator(EQUALS_TO);
    if (word.equals("AFTER")) return operator(AFTER);
    if (word.equals("BEFORE")) return operator(BEFORE);
    if (word.equals("BETWEEN") && curLexState == DEFAULT) return operator(BETWEEN);
    if (isDate(word)) return DATE;
    if (isDigits(word, 0, word.length())) return POSITIVE;
    if (isNumber(word)) return CONSTANT;
    return WORD;
  }

  /** An operator read in the DEFAULT state chooses the state of its operands. */
  private int operator(int kind) {
    if (curLexState == DEFAULT) {
      curLexState = (kind == BETWEEN) ? BETWEEN_PARSING : REGULAR_PARSING;
    }
    return kind;
  }

  private boolean next(char expected) {
    try {
      if (input_stream.readChar() == expected) {
        return true;
      }
    } catch (IOException e) {
      return false;
    }
    input_stream.backup(1);
    return false;
  }

  private boolean isDelimiter(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '(' || c == ')' || c == '"'
        || (c == ',' && curLexState == BETWEEN_PARSING);
  }

  private static boolean isDigits(String s, int from, int to) {
    if (from >= to) {
      return false;
    }
    for (int i = from; i < to; i++) {
      if (!Character.isDigit(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /** YYYY-MM-DD */
  private static boolean isDate(String s) {
    return s.length() == 10 && s.charAt(4) == '-' && s.charAt(7) == '-'
        && isDigits(s, 0, 4) && isDigits(s, 5, 7) && isDigits(s, 8, 10);
  }

  /** An optional sign, then digits with an optional fraction, or a fraction alone. */
  private static boolean isNumber(String s) {
    int start = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
    int dot = s.indexOf('.');
    if (dot < 0) {
      return isDigits(s, start, s.length());
    }
    return (dot == start || isDigits(s, start, dot)) && isDigits(s, dot + 1, s.length());
  }

  private TokenError error(String message) {
    return new TokenError("Lexical error at line " + input_stream.getBeginLine() + ", column "
        + input_stream.getBeginColumn() + ": " + message);
  }
}

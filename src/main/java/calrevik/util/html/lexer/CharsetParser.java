/*
 * Scans HTML input for a charset declared in a meta tag inside head, and stops as soon as one is
 * found or head closes. parseDocument loops over tag-like tokens. Comments, declarations, scripts
 * and percent blocks are skipped by parseTagStart, while ordinary tags go to parseHeadItem, which
 * tracks _inHead and reads the value through parseCharsetValue. The result stays in _charset for
 * getCharset after parse returns. Lookahead and consumption share the token chain rooted at token,
 * the cached nextKind and the generation counter, which generateParseException reads to list the
 * expected tokens.
 */
package calrevik.util.html.lexer;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import calrevik.util.html.CharsetUtils;

public class CharsetParser implements CharsetParserConstants {

  /**
   * Charset found by the last parse, already normalized. It is null before any parse, when no
   * declaration was found, or when the declared name failed CharsetUtils.isValid.
   */
  private String _charset = null;
  
  /** Whether a <head> tag has been seen; inside it we look for
   * <meta charset> and </head>, outside it only for <head> */
  private boolean _inHead = false;

  /**
   * The pipe created here is not connected to any writer; the reset methods swap in other input.
   */
  public CharsetParser() { this(new PipedInputStream()); }

  /**
   * Lexer failures arrive as TokenMgrError; rewrapping them with the same message means callers
   * handle only ParseException2.
   */
  public void parse() throws ParseException2 {
    try {
      parseDocument();
    } catch(TokenMgrError e) {
      throw new ParseException2(e.getMessage());
    }
  }

  public String getCharset() {
    return _charset;
  }
  
  /**
   * charStream is null when the parser was built from a token manager, hence the guard.
   */
  public void close() { if (charStream != null) charStream.done(); }

  /**
   * Both fields are cleared first because the reset methods leave them alone, so a reused parser
   * does not report the previous document's charset.
   */
  final public void parseDocument() throws ParseException2 {
    _charset = null;
    _inHead = false;
    label_1:
    while (true) {
      // This first switch only decides whether to keep looping: any kind other than the five
      // openers, such as end of input, ends the loop.
      switch ((nextKind==-1)?peekKind():nextKind) {
      case COMMENT_START:
      case DECL_START:
      case SCRIPT_START:
      case PERCENT_START:
      case TAG_START:{
        ;
        break;
        }
      default:
        // Recording the current generation marks this choice point as the last one tried, so an
        // error raised before another token is consumed lists its expected kinds.
        expectedAtGen[0] = generation;
        break label_1;
      }
      switch ((nextKind==-1)?peekKind():nextKind) {
      case COMMENT_START:
      case DECL_START:
      case SCRIPT_START:
      case PERCENT_START:{
        parseTagStart();
        break;
        }
      case TAG_START:{
        // A true result means scanning is finished, either because a meta charset was read or
        // because head closed; the rest of the input is left unread.
        if (parseHeadItem()) {
          return ;
        }
        break;
        }
      default:
        expectedAtGen[1] = generation;
        consumeToken(-1);
        throw new ParseException2();
      }
    }
    // After the loop the next token must be end of input (kind 0); anything else makes
    // consumeToken throw.
    consumeToken(0);
  }

  /**
   * Skips one non-tag construct. The opener is required, but its closer (DASH, TAG_END_CHARSET,
   * SCRIPT_END or PERCENT) is consumed only if it comes next; when it does not, nothing more is
   * consumed and no error is raised.
   */
  final public void parseTagStart() throws ParseException2 {
    switch ((nextKind==-1)?peekKind():nextKind) {
    case COMMENT_START:{
      consumeToken(COMMENT_START);
      switch ((nextKind==-1)?peekKind():nextKind) {
      case DASH:{
        consumeToken(DASH);
        break;
        }
      default:
        expectedAtGen[2] = generation;
      }
      break;
      }
    case DECL_START:{
      consumeToken(DECL_START);
      switch ((nextKind==-1)?peekKind():nextKind) {
      case TAG_END_CHARSET:{
        consumeToken(TAG_END_CHARSET);
        break;
        }
      default:
        expectedAtGen[3] = generation;
      }
      break;
      }
    case SCRIPT_START:{
      consumeToken(SCRIPT_START);
      switch ((nextKind==-1)?peekKind():nextKind) {
      case SCRIPT_END:{
        consumeToken(SCRIPT_END);
        break;
        }
      default:
        expectedAtGen[4] = generation;
      }
      break;
      }
    case PERCENT_START:{
      consumeToken(PERCENT_START);
      switch ((nextKind==-1)?peekKind():nextKind) {
      case PERCENT:{
        consumeToken(PERCENT);
        break;
        }
      default:
        expectedAtGen[5] = generation;
      }
      break;
      }
    default:
      expectedAtGen[6] = generation;
      consumeToken(-1);
      throw new ParseException2();
    }
  }

  /**
   * Consumes one TAG_START and compares its image case-insensitively. Before head only "<head"
   * matters, and it sets _inHead; after that, a "<meta" with a charset attribute or "</head" ends
   * the scan. Example: "<head" returns false, then "<meta" followed by charset=... sets _charset
   * and returns true. Any other tag, or a meta without charset, consumes an optional TAG_END and
   * returns false.
   */
  final public boolean parseHeadItem() throws ParseException2 {
    Token2 tagToken = null;
    tagToken = consumeToken(TAG_START);
  if (_inHead) {
  if (tagToken.image.equalsIgnoreCase("<meta") ) {
  _charset = parseCharsetValue();
  if (_charset != null) {
  	// An unrecognized name becomes null but the method still returns true, so the scan stops at
  	// the first declaration whether or not it is usable.
  	if (CharsetUtils.isValid(_charset) ) {
  		_charset = CharsetUtils.normalize(_charset);
  	} else {
  	_charset = null;  
  	}
  return true;
  }
  } else if (tagToken.image.equalsIgnoreCase("</head") ) {
  return true;
  }
  } else if (tagToken.image.equalsIgnoreCase("<head")) {
  _inHead = true;
  }
    switch ((nextKind==-1)?peekKind():nextKind) {
    case TAG_END:{
      consumeToken(TAG_END);
      break;
      }
    default:
      expectedAtGen[7] = generation;
    }
    return false;
  }

  /**
   * Returns null without consuming anything when the next token is not CHARSET_ATTR; once
   * CHARSET_ATTR is taken, EQUALS and CHARSET_VALUE are required and their absence throws.
   */
  final public String parseCharsetValue() throws ParseException2 {
    switch ((nextKind==-1)?peekKind():nextKind) {
    case CHARSET_ATTR:{
      consumeToken(CHARSET_ATTR);
      consumeToken(EQUALS);
      Token2 node = consumeToken(CHARSET_VALUE);
      return node.image;
      }
    default:
      expectedAtGen[8] = generation;
    }
    return null;
  }

  /** Generated Token Manager. */
  public HtmlTokenManager tokenManager; 
  /** Current token. */
  public Token2 token;
  /** Next token. */
  public Token2 nextToken;
  /** Next token specifically for lookahead */
  private int nextKind;
  /** Current generation. */
  private int generation;
  /**
   * The generation at which each choice point last fell through to its default
   */
  private final int[] expectedAtGen = new int[9];

  /** Instantiate from a stream. */
  public CharsetParser(InputStream stream) {
    this(stream, null);
  }

  /**
   * An unsupported encoding name is rethrown as an unchecked RuntimeException.
   */
  public CharsetParser(InputStream stream, String encoding) {
      try {
      charStream = new CharStream(stream, encoding, 1, 1);
     } catch(UnsupportedEncodingException uee) {
        throw new RuntimeException(uee);
     }
  tokenManager = new HtmlTokenManager(charStream);
  token = new Token2();
    nextKind = -1;
    generation = 0;
    // -1 never equals a generation, which starts at 0, so no choice point counts as just tried
    // until it records one.
    for (int i = 0; i < 9; i++) expectedAtGen[i] = -1;
  }

  /** Reinitialise. */
  public void reset(InputStream stream) {
    reset(stream, null);
  }

  /** Reinitialise. */
  public void reset(InputStream stream, String encoding) {
      try {
      charStream.reset(stream, encoding, 1, 1);
     } catch(UnsupportedEncodingException uee) {
        throw new RuntimeException(uee);
     }
  tokenManager.reset(charStream);
  // Starting a fresh token chain drops any lookahead fetched from the previous input.
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 9; i++) expectedAtGen[i] = -1;
  }

  /** Instantiate from a reader. */
  public CharsetParser(Reader stream) {
    charStream = new CharStream(stream, 1, 1);
  tokenManager = new HtmlTokenManager(charStream);
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 9; i++) expectedAtGen[i] = -1;
  }

  /** Reinitialise. */
  public void reset(Reader stream) {
    charStream.reset(stream, 1, 1);
  tokenManager.reset(charStream);
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 9; i++) expectedAtGen[i] = -1;
  }

  /** Instantiate from a token manager. */
  public CharsetParser(HtmlTokenManager tm) {
  tokenManager = tm;
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 9; i++) expectedAtGen[i] = -1;
  }

  /** Reinitialise. */
  public void reset(HtmlTokenManager tm) {
  tokenManager = tm;
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 9; i++) expectedAtGen[i] = -1;
  }

  CharStream charStream;

  /**
   * Advances one token, reusing one already fetched by peekKind. On a kind mismatch token is
   * restored, but the fetched token stays linked in token.next, so a later peek sees it without
   * reading the lexer again. Only a match increments generation.
   */
  private final Token2 consumeToken(int kind) throws ParseException2 {
    Token2 oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = tokenManager.getNextToken();
    nextKind = -1;
    if (token.kind == kind) {
      generation++;
      
      return token;
    }
    token = oldToken;
    failureKind = kind;
    throw generateParseException();
  }


  /** Get the next Token. */
  public final Token2 advanceToken() {
    // Unlike consumeToken, this moves on whatever the kind is.
    if (token.next != null) token = token.next;
    else token = token.next = tokenManager.getNextToken();
    nextKind = -1;
    generation++;
    return token;
  }

  /** Get the specific Token. */
  public final Token2 getToken(int index) {
    // Walks ahead without consuming: index 0 is the current token and 1 the next, fetching from
    // the lexer and linking new tokens as needed.
    Token2 t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = tokenManager.getNextToken();
    }
    return t;
  }
  
  private final int peekKind() {
    // Caches the next kind in nextKind; every consuming method resets it to -1 so the cache never
    // outlives its token.
    if ((nextToken = token.next) == null) return nextKind = (token.next=tokenManager.getNextToken()).kind;
    else return nextKind = nextToken.kind;
  }

  static private int[] expectedMasks;

  static final private void initExpectedMasks() {
      // Entry i lists the token kinds expected at choice point i, with bit j meaning kind j.
      expectedMasks = new int[] {0x3e,0x3e,0x20000,0x4000,0x800000,0x100000,0x1e,0x80,0x200,};
   }

  private Vector expectedList = new Vector();
  private int[] tmpExpected;
  private int failureKind = -1;

  /** Generate ParseException. */
  public ParseException2 generateParseException() {
    expectedList.removeAllElements();
    // One slot per token kind listed in tokenImages.
    boolean[] expectedTokens = new boolean[24];
    for (int i = 0; i < 24; i++) {
      expectedTokens[i] = false;
    }
    // The kind a failed consumeToken asked for is listed, and failureKind is cleared so it cannot
    // leak into a later report.
    if (failureKind >= 0) {
        expectedTokens[failureKind] = true;
        failureKind = -1;
    }
    for (int i = 0; i < 9; i++) {
      // Only choice points that fell through at the current generation, with no token consumed
      // since, contribute their masks.
      if (expectedAtGen[i] == generation) {
        for (int j = 0; j < 32; j++) {
          if ((expectedMasks[i] & (1<<j)) != 0) {
            expectedTokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 24; i++) {
      if (expectedTokens[i]) {
        tmpExpected = new int[1];
        tmpExpected[0] = i;
        expectedList.addElement(tmpExpected);
      }
    }
    // Each expected kind becomes a one-token sequence, the shape ParseException2 formats.
    int[][] exptokseq = new int[expectedList.size()][];
    for (int i = 0; i < expectedList.size(); i++) {
      exptokseq[i] = (int[])expectedList.elementAt(i);
    }
      return new ParseException2(token, exptokseq, tokenImages);
  }

  /** Does nothing; tracing is not supported. */
  final public void enableTracing() {
  }

  /** Does nothing; tracing is not supported. */
  final public void disableTracing() {
  }

  static {
      initExpectedMasks();
    }
}

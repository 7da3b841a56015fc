/*
 * Parses HTML by pulling tokens from a token manager over a character stream and passing each
 * recognised construct (start tag, end tag, comment, doctype, text, lone angle bracket) to an
 * optional element handler. parse resets the stream to the given reader, runs parseContent and
 * closes the stream in a finally block. parseContent dispatches on a one-token lookahead and
 * recovers from a parse error by skipping past the next start tag. The token chain, the cached
 * lookahead kind and a generation counter are shared by all the parse methods, and they are what
 * generateParseException reads to list the expected tokens.
 */
package calrevik.util.html.lexer;

import java.io.InputStream;
import java.io.PipedReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import calrevik.util.html.HtmlElementHandler;

public class HtmlParser implements HtmlParserConstants {
private HtmlElementHandler handler;

  public HtmlParser(HtmlElementHandler handler) {
    this(handler, new PipedReader());
  }
  
  public HtmlParser(HtmlElementHandler handler, Reader reader) {
    // Builds the stream and token manager first, so the handler is still null while that
    // constructor runs.
    this(reader);
  this.handler = handler;
  }

  public boolean parse(Reader input) throws ParseException2 {
    // A null reader returns false without touching any parser state.
    if (input == null) {
      return false;
    }
    reset(input);
    try {
      parseContent();
    } catch (ParseException2 pe) {
      throw pe;
    } finally {
      // Runs on success and on failure, so the character stream is always marked done before parse
      // returns or throws.
      close();
    }
    return true;
  }
  
  
  protected void onText(String text) {
  if (handler != null) {
  // Every handler callback gets 0 as its final argument.
  handler.handleText(text, 0);
  }
  }
  
  protected void onStartTag(String name, String attrList) {
  if (handler != null) {
  // Strips a leading '<' from the tag image, for example "<div" becomes "div". Trims the attribute
  // list and passes null when there is none.
  if (name.startsWith("<")) {
  name = name.substring(1, name.length());
  }
  handler.handleStartTag(name, attrList != null ? attrList.trim() : null, 0);
  }
  }

  protected void onEndTag(String name) {
  if (handler != null) {
    // The two checks are independent, so "</p>" becomes "p", and a name that lacks one delimiter
    // still loses the other.
    if (name.startsWith("</")) {
    name = name.substring(2, name.length());
  }
  if (name.endsWith(">")) {
    name = name.substring(0, name.length()-1);
  }
  handler.handleEndTag(name, 0);
  }
 }

  protected void onComment(String text) {
  if (handler != null) {
  handler.handleComment(text, 0);
  }
  }

  protected void onDocType(String text) {
   if (handler != null) {
  handler.handleDocType(text, 0);
  }
  }
  
  protected void onSpecialCharacter(String text) {
   if (handler != null) {
  handler.handleSpecialCharacter(text, 0);
  }
  }
  
  /** Consumes tokens up to and including the next one of the given kind. */
  void skipTo(int _kind) {
    Token2 t;
    // Kind 0 is the kind parseContent expects after its loop, so it also stops the skip at end of
    // input. The matching start tag itself is consumed here and never reaches onStartTag.
    while ( (t = advanceToken()).kind != _kind && t.kind != 0 ){}
  }
  
  
  /**
   * charStream is null when the parser was built from a token manager alone.
   */
  public void close() { if (charStream != null) charStream.done(); }

  final public void parseContent() throws ParseException2 {
    label_1:
    while (true) {
      // Reuses the cached lookahead kind when one is present. Otherwise peekKind fetches one. A
      // token outside the content kinds records the generation in slot 0 and ends the loop.
      switch ((nextKind==-1)?peekKind():nextKind) {
      case START_TAG:
      case END_TAG:
      case COMMENT:
      case DOCTYPE:
      case LT:
      case GT:
      case STRING:{
        ;
        break;
        }
      default:
        expectedAtGen[0] = generation;
        break label_1;
      }
      try {
        switch ((nextKind==-1)?peekKind():nextKind) {
        case START_TAG:{
          parseStartTag();
          break;
          }
        case END_TAG:{
          parseEndTag();
          break;
          }
        case COMMENT:{
          parseComment();
          break;
          }
        case DOCTYPE:{
          parseDoctype();
          break;
          }
        case LT:
        case GT:{
          parseSpecialChar();
          break;
          }
        case STRING:{
          parseText();
          break;
          }
        default:
          expectedAtGen[1] = generation;
          consumeToken(-1);
          throw new ParseException2();
        }
      } catch(ParseException2 pe){
      
        // Recovers by discarding tokens through the next start tag, then continues the loop.
        skipTo(START_TAG);
      }
      catch (TokenMgrError tme){ 
              // A token-manager error ends parsing quietly, so parse still returns true.
              return;
      }
    }
    // After the loop the next token must be kind 0. Any other kind throws a ParseException2 out of
    // parse.
    consumeToken(0);
  }

  final public void parseStartTag() throws ParseException2 {
    Token2 node1 = null;
    Token2 node2 = null;
    node1 = consumeToken(START_TAG);
    // The attribute list is optional. Recording slot 2 at this generation lets a failing GT_END
    // report slot 2's mask as expected as well.
    switch ((nextKind==-1)?peekKind():nextKind) {
    case ATTRLIST:{
      node2 = consumeToken(ATTRLIST);
      break;
      }
    default:
      expectedAtGen[2] = generation;
    }
    consumeToken(GT_END);
  onStartTag(node1.image, node2 != null ? node2.image : null);
  }

  final public void parseEndTag() throws ParseException2 {
    Token2 node = null;
    node = consumeToken(END_TAG);
  onEndTag(node.image);
  }

  final public void parseDoctype() throws ParseException2 {
    Token2 node = null;
    node = consumeToken(DOCTYPE);
  onDocType(node.image);
  }

  final public void parseComment() throws ParseException2 {
    Token2 node = null;
    node = consumeToken(COMMENT);
  onComment(node.image);
  }

  final public void parseText() throws ParseException2 {
  Token2 node = null;
    node = consumeToken(STRING);
  onText(node.image);
  }

  final public void parseSpecialChar() throws ParseException2 {
    Token2 node = null;
    switch ((nextKind==-1)?peekKind():nextKind) {
    case LT:{
      node = consumeToken(LT);
      break;
      }
    case GT:{
      node = consumeToken(GT);
      break;
      }
    default:
      expectedAtGen[3] = generation;
      consumeToken(-1);
      throw new ParseException2();
    }
  // node cannot be null here because the default branch throws.
  onSpecialCharacter(node.image);
  }

  /** Generated Token Manager. */
  public HtmlTokenManager2 tokenManager; 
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
  private final int[] expectedAtGen = new int[4];

  /** Instantiate from a stream. */
  public HtmlParser(InputStream stream) {
    this(stream, null);
  }

  public HtmlParser(InputStream stream, String encoding) {
      try {
      charStream = new CharStream2(stream, encoding, 1, 1);
     } catch(UnsupportedEncodingException uee) {
        // An unsupported encoding name is rethrown as an unchecked exception.
        throw new RuntimeException(uee);
     }
  tokenManager = new HtmlTokenManager2(charStream);
  token = new Token2();
    nextKind = -1;
    generation = 0;
    // A value of -1 means no choice point has fallen through yet. Because generation starts at 0,
    // -1 never matches it.
    for (int i = 0; i < 4; i++) expectedAtGen[i] = -1;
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
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 4; i++) expectedAtGen[i] = -1;
  }

  /** Instantiate from a reader. */
  public HtmlParser(Reader stream) {
    charStream = new CharStream2(stream, 1, 1);
  tokenManager = new HtmlTokenManager2(charStream);
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 4; i++) expectedAtGen[i] = -1;
  }

  /** Reinitialise. */
  public void reset(Reader stream) {
    charStream.reset(stream, 1, 1);
  tokenManager.reset(charStream);
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 4; i++) expectedAtGen[i] = -1;
  }

  /** Instantiate from a token manager. */
  public HtmlParser(HtmlTokenManager2 tm) {
  tokenManager = tm;
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 4; i++) expectedAtGen[i] = -1;
  }

  /** Reinitialise. */
  public void reset(HtmlTokenManager2 tm) {
  tokenManager = tm;
  token = new Token2();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 4; i++) expectedAtGen[i] = -1;
  }

  CharStream2 charStream;

  private final Token2 consumeToken(int kind) throws ParseException2 {
    Token2 oldToken;
    // Reuses a token already linked by lookahead. Otherwise it fetches a token and appends it to
    // the chain.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = tokenManager.getNextToken();
    // Clears the lookahead cache, because the current token has moved.
    nextKind = -1;
    if (token.kind == kind) {
      // Advancing the generation makes earlier expectedAtGen marks stale for error reporting.
      generation++;
      
      return token;
    }
    // On a mismatch the current token is restored, so the rejected token stays linked as next.
    // failureKind records the kind that was wanted.
    token = oldToken;
    failureKind = kind;
    throw generateParseException();
  }


  /** Get the next Token. */
  public final Token2 advanceToken() {
    // Consumes the next token whatever its kind.
    if (token.next != null) token = token.next;
    else token = token.next = tokenManager.getNextToken();
    nextKind = -1;
    generation++;
    return token;
  }

  /** Get the specific Token. */
  public final Token2 getToken(int index) {
    // Index 0 returns the current token, and index n walks n links ahead, fetching and linking as
    // needed without moving token.
    Token2 t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = tokenManager.getNextToken();
    }
    return t;
  }
  
  private final int peekKind() {
    // Looks one token ahead, links it after the current token and caches its kind until the next
    // consume resets nextKind to -1.
    if ((nextToken = token.next) == null) return nextKind = (token.next=tokenManager.getNextToken()).kind;
    else return nextKind = nextToken.kind;
  }

  static private int[] expectedMasks;

  static final private void initExpectedMasks() {
      // Holds one mask per choice-point slot, where bit j means token kind j. For example, 0x180
      // sets bits 7 and 8.
      expectedMasks = new int[] {0x3bc,0x3bc,0x1000,0x180,};
   }

  private Vector expectedList = new Vector();
  private int[] tmpExpected;
  private int failureKind = -1;

  /** Generate ParseException. */
  public ParseException2 generateParseException() {
    expectedList.removeAllElements();
    boolean[] expectedTokens = new boolean[13];
    for (int i = 0; i < 13; i++) {
      expectedTokens[i] = false;
    }
    // Reset after use, so a later exception does not report the same kind again.
    if (failureKind >= 0) {
        expectedTokens[failureKind] = true;
        failureKind = -1;
    }
    for (int i = 0; i < 4; i++) {
      // Only choice points that fell through at the current generation, with no token consumed
      // since, add their masks. For example, a tag with no attribute list marks slot 2 at
      // generation g, then GT_END fails while still at g, so slot 2's mask and GT_END are both
      // added.
      if (expectedAtGen[i] == generation) {
        for (int j = 0; j < 32; j++) {
          if ((expectedMasks[i] & (1<<j)) != 0) {
            expectedTokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 13; i++) {
      if (expectedTokens[i]) {
        tmpExpected = new int[1];
        tmpExpected[0] = i;
        // Each expected kind becomes its own one-element sequence.
        expectedList.addElement(tmpExpected);
      }
    }
    int[][] exptokseq = new int[expectedList.size()][];
    for (int i = 0; i < expectedList.size(); i++) {
      exptokseq[i] = (int[])expectedList.elementAt(i);
    }
      // token is the last successfully consumed token, because consumeToken restores it before
      // calling this method.
      return new ParseException2(token, exptokseq, tokenImages);
  }

  /** Does nothing; tracing is not supported. */
  final public void enableTracing() {
  }

  /** Does nothing; tracing is not supported. */
  final public void disableTracing() {
  }

  static {
      // Fills the masks once when the class loads, before any instance can build an exception.
      initExpectedMasks();
    }
}

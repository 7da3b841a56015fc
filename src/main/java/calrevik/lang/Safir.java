/*
 * Parses one Safir constraint expression by recursive descent and reports what it finds through
 * abstract callbacks that subclasses implement; the parser itself interprets nothing. walk points
 * the shared character stream at a string, evaluate chooses a constraint production from the first
 * token kind, and each production reads tokens through consumeToken or peeks at them through
 * fetchNextKind. Operands are reported before the operator that joins them. For error messages, a
 * generation counter and one slot per choice point record which alternatives were passed over
 * since the last consumed token, so generateParseException can list every kind that would have
 * been accepted there.
 */
package calrevik.lang;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * SAFIR Grammar parser <p>
 *
 * Interpretation is left to the sub-classes. <p>
 */

public abstract  class  Safir
     implements SafirConstants {
		 
          /**
           * Distance passed to setParameter when a proximity operator has no parenthesised
           * parameter.
           */
          protected final static int DEFAULTDISTANCE=10;
	  /**
	   * Supplies tokens on demand; every read goes through consumeToken, getNextToken, getToken or
	   * fetchNextKind.
	   */
	  public SafirTokenManager    token_source;
	  CharStream                  jj_input_stream;
	  /**
	   * Last consumed token; tokens already read ahead hang off its next chain, so peeking never
	   * loses input.
	   */
	  public Token                token;
	  public Token                jj_nt;
	  /**
	   * Cached kind of token.next; -1 means not fetched yet, and every advance resets it to -1.
	   */
	  private int                 lookaheadKind;
	  /**
	   * Counts successful consumes since the last reset, so that stale choice records in
	   * choiceGenerations no longer match it.
	   */
	  private int                 generation;
	  /**
	   * One slot per choice point, indexed like the two mask tables; a slot equal to generation
	   * means that choice's alternatives were tried at the current token.
	   */
	  private final int[]         choiceGenerations = new int[ 19 ];
	  /**
	   * Per-choice-point bit sets of acceptable token kinds: firstSetMasks covers kinds 0 to 31,
	   * secondSetMasks kinds 32 to 63.
	   */
	  private static int firstSetMasks[]; 
	  private static int secondSetMasks[]; 
	  /**
	   * Scratch storage reused by generateParseException; it is emptied at the start of each call.
	   */
	  private Vector              expectedSequences = new Vector();
	  private int[]               currentExpansion;
	  /**
	   * Kind that the failing consumeToken wanted, or -1 when no single kind was wanted.
	   */
	  private int                 expectedKind = -1;

	  static {
	    // The tables are filled once per class load, before any parser instance can raise an error
	    // that reads them.
	    initFirstSetMasks();
	    initSecondSetMasks();
	  }

	  /**
	   * Callback contract: storeOp gets the constraint's leading operator before any operand,
	   * applyWord and applyPhrase get each operand, applyExpr comes after both operands it joins,
	   * applyGroup after a closing parenthesis, and the set*Operand calls come before
	   * applyProximityExpr.
	   */
	  abstract protected void storeOp( Token op );
	  abstract protected void applyExpr( Token op );
	  abstract protected void applyWord( String op ) throws SafirException;
	  abstract protected void applyPhrase( String op ) throws SafirException;
	  abstract protected void applyGroup();
	  abstract protected void applyDateRange( String Op1, String Op2 ) throws SafirException;
	  abstract protected void applyNumericRange( String Op1, String Op2 ) throws SafirException;
	  abstract protected void setParameter( int parameter );
	  abstract protected void applyProximityExpr( Token op );
	  abstract protected void setLeftOperand( String op ) throws SafirException;
	  abstract protected void setLeftOperandMode( int mode ) throws SafirException;
	  abstract protected void setRightOperand( String op ) throws SafirException;
	  abstract protected void setRightOperandMode( int mode ) throws SafirException;
///////////////////////////////////////////////////////////////////////////////
    /**
     * Parses a Safir Expression.
     *
     * @param expr The Safir expression to parse.
     * @return true if a constraint expression was parsed, false if the
     * expression is null or empty.
     * No interpretation is made at parser level.
     * Exceptions are only used to report parse errors. Interpretation is done through
     * methods provided by sub-classes.
     *
     */
public  boolean walk( final String expr ) throws ParseException
  {
    // A null expression returns false without touching the stream.
    if( expr == null ) {
         return false;
    }
    // Replaces whatever source the stream had, and resets the lookahead and error state, so one
    // instance can parse many strings one after another.
    ReInit( new StringReader( expr ));

    try {
       // evaluate returns 1 when a constraint ended exactly at end of input and -1 when the input
       // held only the end token; ParseException propagates to the caller after cleanUp.
       switch( evaluate())
       {
       case 0:
       case -1:    // Input was empty
            return false;

       case 1:    // Found no errors
            return true;

       default:
       }
    }
    catch( ParseException e ) {
       throw e;
         }
       finally {
      // Runs on success and on failure, so the stream is released after every walk.
      cleanUp();
    }

    return false;
  }


  /**
   * Releases the input stream.
   */
public  void cleanUp()
    {
    if( jj_input_stream != null )
         jj_input_stream.done();
  }

////////////////////////////////////////////////////////////////////////////////
  final public int evaluate() throws ParseException {
    // Only kinds 13 to 22 can begin a constraint; kind 0 alone means empty input.
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 14:
    case 13:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
      ConstraintExpression();
      // Requiring kind 0 right after the constraint makes any trailing token a ParseException
      // instead of being ignored.
      consumeToken(0);

      {
           return 1;
      }

    case 0:
      consumeToken(0);

      {
           return -1;
      }

    default:
      // Marks this choice point for the error listing; consumeToken(-1) then throws the listing
      // exception unless the token's kind happens to be -1, which is what the throw below covers.
      // Every default branch that fails follows this pattern.
      choiceGenerations[ 0 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
  }

  final public void ConstraintExpression() throws ParseException {
    // Dispatch on the operator kind; each target production begins with storeOp so that operand
    // callbacks can see the operator.
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 13:
      ContainsConstraint();
      break;

    case 14:
      EqualsToConstraint();
      break;

    case 22:
      BetweenConstraint();
      break;

    case 20:
    case 21:
      DateConstraint();
      break;

    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
      NumericalConstraint();
      break;

    default:
      choiceGenerations[ 1 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
  }

  final public void ContainsConstraint() throws ParseException {
    storeOp(consumeToken(13));
    ContainsExpression();
  }

  final public void ContainsExpression() throws ParseException {
    // Left-associative chain on kind 9: A 9 B 9 C reports A, B, applyExpr(first 9), C,
    // applyExpr(second 9).
    ContainsAndExpression();

    while( true )
    {
      switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
      {
      case 9:
        Token token = consumeToken(9);
        ContainsAndExpression();
        applyExpr(token);
        break;

      default:
        choiceGenerations[ 2 ] = generation;

        {
             return;
        }

      }
    }
  }

  final public void ContainsAndExpression() throws ParseException {
    // Passed to applyExpr when two terms are adjacent without a kind 8 or 10 connective, until an
    // explicit connective replaces it.
    Token    token = Token.newToken( 8 );
    token.kind = 8;

    term();

    while( true )
    {
      // These kinds either are a connective (8, 10) or can start another term; any other kind ends
      // the AND chain.
      switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
      {
      case 8:
      case 10:
      case 5:
      case 25:
      case 24:
      case 23:
      case 20:
      case 21:
      case 30:
      case 29:
      case 13:
      case 14:
        switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
        {
        case 8:
        case 10:
          switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
          {
          case 8:
            token = consumeToken(8);
            break;

          case 10:
            token = consumeToken(10);
            break;

          default:
            choiceGenerations[ 4 ] = generation;
            consumeToken(-1);

            {
                 throw new ParseException();
            }

          }
          break;

        default:
          // The next token starts a term, so no connective is consumed and the current value of
          // token is reused as the operator.
          choiceGenerations[ 5 ] = generation;

        }
        term();
        // Postfix order: both terms are already reported when applyExpr runs.
        applyExpr(token);
        break;

      default:
        choiceGenerations[ 3 ] = generation;

        {
             return;
        }

      }
    }
  }

  final public void EqualsToConstraint() throws ParseException {
    storeOp(consumeToken(14));
    EqualsToExpression();
  }

  final public void EqualsToExpression() throws ParseException {
    // Right-recursive, unlike ContainsExpression: A 9 B 9 C reports A, B, C, then applyExpr for
    // the second 9, then for the first.
    orterm();
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 9:
      EqualsToOrExpression();
      break;

    default:
      choiceGenerations[ 6 ] = generation;

    }
  }

  final public void EqualsToOrExpression() throws ParseException {
    Token token = consumeToken(9);
    EqualsToExpression();
    applyExpr(token);
  }

  final public void NumericalConstraint() throws ParseException {
    // Each alternative stores its operator and then reads exactly one number operand.
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 15:
      EqualsExpression();
      break;

    case 16:
      LowerExpression();
      break;

    case 17:
      GreaterExpression();
      break;

    case 18:
      EqualLowerExpression();
      break;

    case 19:
      EqualGreaterExpression();
      break;

    default:
      choiceGenerations[ 7 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
  }

  final public void EqualsExpression() throws ParseException {
    // For example, kind 15 followed by a kind 23 token calls storeOp, then applyWord with that
    // number's image.
    storeOp(consumeToken(15));
    number();
  }

  final public void LowerExpression() throws ParseException {
    storeOp(consumeToken(16));
    number();
  }

  final public void GreaterExpression() throws ParseException {
    storeOp(consumeToken(17));
    number();
  }

  final public void EqualLowerExpression() throws ParseException {
    storeOp(consumeToken(18));
    number();
  }

  final public void EqualGreaterExpression() throws ParseException {
    storeOp(consumeToken(19));
    number();
  }

  final public void BetweenConstraint() throws ParseException {
    storeOp(consumeToken(22));
    // The range type is chosen by the kind of the first bound; both bounds must have that same
    // kind, joined by kind 31.
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 33:
      betweenDatesRange();
      break;

    case 32:
      betweenNumbersRange();
      break;

    default:
      choiceGenerations[ 8 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
  }

  final public void betweenDatesRange() throws ParseException {
    Token token = consumeToken(33);
    consumeToken(31);
    Token token2 = consumeToken(33);
    // Both images go to the subclass together, after the whole range has been read.
    applyDateRange(token.image, token2.image);
  }

  final public void betweenNumbersRange() throws ParseException {
    Token token = consumeToken(32);
    consumeToken(31);
    Token token2 = consumeToken(32);
    applyNumericRange(token.image, token2.image);
  }

  final public void DateConstraint() throws ParseException {
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 20:
      AfterExpression();
      break;

    case 21:
      BeforeExpression();
      break;

    default:
      choiceGenerations[ 9 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
  }

  final public void AfterExpression() throws ParseException {
    storeOp(consumeToken(20));
    date();
  }

  final public void BeforeExpression() throws ParseException {
    storeOp(consumeToken(21));
    date();
  }

  /**
   * Reads a proximity operator (kind 12 or 11), an optional parenthesised distance, and a right
   * operand; the left operand was already reported by term.
   */
  final public void ProximityExpression() throws ParseException {
    Token token;

    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 12:
      token = consumeToken(12);
      break;

    case 11:
      token = consumeToken(11);
      break;

    default:
      choiceGenerations[ 10 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
    // Either branch calls setParameter exactly once before the right operand is reported.
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 5:
      consumeToken(5);
      SetParameter();
      consumeToken(6);
      break;

    default:
      choiceGenerations[ 11 ] = generation;
      SetDefaultParameter();
    }
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    // A single word as right operand uses mode 1; a phrase uses mode 0.
    case 30:
      consumeToken(30);
      setRightOperandMode( 1 );
      applyWord(this.token.image);
      setRightOperand(this.token.image);
      applyProximityExpr(token);
      break;

    case 29:
      consumeToken(29);
      setRightOperandMode( 0 );
      // Drops the first and last character of the image, so a 7-character image yields its middle
      // 5.
      applyPhrase(this.token.image.substring(1, this.token.image.length() - 1) );
      setRightOperand(this.token.image.substring(1, this.token.image.length() - 1) );

      // A phrase may start another proximity operator; the nested one reports its
      // applyProximityExpr first, and this one reports its own afterwards in both branches.
      switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
      {
      case 11:
      case 12:
        ProximityExpression();
        applyProximityExpr(token);
        break;

      default:
        choiceGenerations[ 12 ] = generation;
        applyProximityExpr(token);
      }
      break;

    default:
      choiceGenerations[ 13 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
  }

  final public void SetParameter() throws ParseException {
    Token token = consumeToken(23);
    // The kind 23 image is converted as a decimal int.
    setParameter(new Integer(token.image).intValue());
  }

  final public void SetDefaultParameter() throws ParseException {
    setParameter( DEFAULTDISTANCE);
  }

  final public void term() throws ParseException {
    // Most kinds are single words reported through applyWord; only kinds 30 and 29 can begin a
    // proximity expression, and kind 5 opens a nested group.
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 20:
      consumeToken(20);
      applyWord(this.token.image);
      break;

    case 21:
      consumeToken(21);
      applyWord(this.token.image);
      break;

    case 23:
      consumeToken(23);
      applyWord(this.token.image);
      break;

    case 24:
      consumeToken(24);
      applyWord(this.token.image);
      break;

    case 25:
      consumeToken(25);
      applyWord(this.token.image);
      break;

    case 13:
      consumeToken(13);
      applyWord(this.token.image);
      break;

    case 14:
      consumeToken(14);
      applyWord(this.token.image);
      break;

    case 30:
      consumeToken(30);
      // The left operand's mode and text are set before ProximityExpression, so the subclass has
      // both sides when applyProximityExpr runs.
      setLeftOperandMode( 1 );
      applyWord(this.token.image);
      setLeftOperand(this.token.image);

      switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
      {
      case 11:
      case 12:
        ProximityExpression();
        break;

      default:
        choiceGenerations[ 14 ] = generation;
      }
      break;

    case 29:
      consumeToken(29);
      setLeftOperandMode( 0 );
      applyPhrase (this.token.image.substring(1, this.token.image.length() - 1) );
      setLeftOperand(this.token.image.substring(1, this.token.image.length() - 1) );

      switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
      {
      case 11:
      case 12:
        ProximityExpression();
        break;

      default:
        choiceGenerations[ 15 ] = generation;
      }
      break;

    case 5:
      // A parenthesised group re-enters the full OR/AND grammar, so nesting depth is bounded only
      // by the Java stack.
      consumeToken(5);
      ContainsExpression();
      consumeToken(6);
      applyGroup();
      break;

    default:
      choiceGenerations[ 16 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
  }

  final public void orterm() throws ParseException {
    // Like term, but with no proximity operators, mode 0 even for a single word, and groups that
    // recurse into EqualsToExpression.
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 20:
      consumeToken(20);
      applyWord(this.token.image);
      break;

    case 21:
      consumeToken(21);
      applyWord(this.token.image);
      break;

    case 23:
      consumeToken(23);
      applyWord(this.token.image);
      break;

    case 24:
      consumeToken(24);
      applyWord(this.token.image);
      break;

    case 25:
      consumeToken(25);
      applyWord(this.token.image);
      break;

    case 29:
      consumeToken(29);
      setLeftOperandMode( 0 );
      applyPhrase(this.token.image.substring(1, this.token.image.length() - 1) );
      setLeftOperand(this.token.image.substring(1, this.token.image.length() - 1) );
      break;

    case 30:
      consumeToken(30);
      setLeftOperandMode( 0 );
      applyWord(this.token.image);
      setLeftOperand(this.token.image);
      break;

    case 13:
      consumeToken(13);
      applyWord(this.token.image);
      break;

    case 14:
      consumeToken(14);
      applyWord(this.token.image);
      break;

    case 5:
      consumeToken(5);
      EqualsToExpression();
      consumeToken(6);
      applyGroup();
      break;

    default:
      choiceGenerations[ 17 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
  }

  final public void number() throws ParseException {
    // A number is either kind 23 or kind 24.
    switch( lookaheadKind == -1? fetchNextKind():lookaheadKind)
    {
    case 23:
      consumeToken(23);
      break;

    case 24:
      consumeToken(24);
      break;

    default:
      choiceGenerations[ 18 ] = generation;
      consumeToken(-1);

      {
           throw new ParseException();
      }

    }
    // Reports whichever image was just consumed.
    applyWord(this.token.image);
  }

  final public void date() throws ParseException {
    // A date is a single kind 25 token.
    consumeToken(25);
    applyWord(this.token.image);
  }


  private static void initFirstSetMasks() {
    // Entry i is the set of kinds for choice point i; entries must stay aligned with the indices
    // written into choiceGenerations.
    firstSetMasks = new int[] {
      0x7fe001,
      0x7fe000,
      0x200,
      0x63b06520,
      0x500,
      0x500,
      0x200,
      0xf8000,
      0x0,
      0x300000,
      0x1800,
      0x20,
      0x1800,
      0x60000000,
      0x1800,
      0x1800,
      0x63b06020,
      0x63b06020,
      0x1800000,
    };
  }

  private static void initSecondSetMasks() {
    secondSetMasks = new int[] {
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
      0x3,
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
      0x0,
    };
  }


  /* Constructor for Parser class. */
  public Safir() {
    // The piped stream only gives the CharStream something to be built on; walk swaps in a
    // StringReader through ReInit before any token is read.
    this( new PipedInputStream() );
  }


  /** Constructor with parameter "InputStream in". */
  public Safir( final InputStream input ) {
    this( input, null );
  }


  /** Constructor with parameter InputStream in and String enc. */
  public Safir( final InputStream input, final String encoding ) {
    try {
      // A null encoding is passed on unchanged; an unsupported one is rethrown unchecked.
      jj_input_stream = new CharStream(input, encoding, 1, 1 );
    }
    catch( UnsupportedEncodingException e ) {
      throw new RuntimeException( e );
    }
    token_source = new SafirTokenManager( jj_input_stream );
    // A fresh head token has no next, so the first peek reads from the new source.
    token = new Token();
    lookaheadKind = -1;
    generation = 0;
    for( int i = 0; i < 19; i++ ) {
      // -1 never equals generation, which starts at 0, so no choice point is marked before parsing
      // begins.
      choiceGenerations[ i ] = -1;
    }
  }


  /** Reinitialise. */
  public void ReInit( final InputStream input ) {
    ReInit( input, null );
  }


  /** Reinitialise. */
  public void ReInit( final InputStream input, final String encoding ) {
    try {
      jj_input_stream.reInit( input, encoding, 1, 1 );
    }
    catch( UnsupportedEncodingException e ) {
      throw new RuntimeException( e );
    }
    token_source.reInit( jj_input_stream );
    token = new Token();
    lookaheadKind = -1;
    generation = 0;
    for( int i = 0; i < 19; i++ ) {
      choiceGenerations[ i ] = -1;
    }
  }


  /** Constructor with Reader. */
  public Safir( final Reader reader )
      {
    jj_input_stream = new CharStream( reader, 1, 1 );
    token_source = new SafirTokenManager( jj_input_stream );
    token = new Token();
    lookaheadKind = -1;
    generation = 0;
    for( int i = 0; i < 19; i++ )
      {
      choiceGenerations[ i ] = -1;
    }
  }


  /** Reinitialise. */
  public void ReInit( final Reader reader ) {
    jj_input_stream.reInit( reader, 1, 1 );
    token_source.reInit( jj_input_stream );
    token = new Token();
    lookaheadKind = -1;
    generation = 0;
    for( int i = 0; i < 19; i++ ) 		{
      choiceGenerations[ i ] = -1;
    }
  }


  /** Constructor with a token manager. */
  public Safir( final SafirTokenManager tm ) {
    // This constructor leaves jj_input_stream unset; input comes only from the given token
    // manager.
    token_source = tm;
    token = new Token();
    lookaheadKind = -1;
    generation = 0;
    for( int i = 0; i < 19; i++ ) {
      choiceGenerations[ i ] = -1;
    }
  }


  /** Reinitialise. */
  public void ReInit( final SafirTokenManager tm ) {
    token_source = tm;
    token = new Token();
    lookaheadKind = -1;
    generation = 0;
    for( int i = 0; i < 19; i++ ) {
      choiceGenerations[ i ] = -1;
    }
  }


  private Token consumeToken( final int kind ) throws ParseException {
    // Kept so that on a mismatch token can be rolled back and token.next is left as the offending
    // token.
    Token oldToken = token;

    if( token.next != null )
    {
      token = token.next;
    }
    else
    {
      // Reads a new token only when nothing is buffered, and links it so later peeks and rollbacks
      // see it.
      token = token.next = token_source.getNextToken();
    }

    // Any advance invalidates the cached lookahead kind.
    lookaheadKind = -1;

    if( token.kind == kind )
    {
      // Moving to a new generation retires all choice records made at the previous token.
      generation++;
      return token;
    }

    // After the rollback, the exception's current token is the last good one and its next is the
    // unexpected one.
    token = oldToken;
    expectedKind = kind;
    throw generateParseException();
  }


  public final Token getNextToken() {
    // Advances without checking the kind, but still bumps generation as consumeToken does.
    if( token.next != null ) {
      token = token.next;
    }
    else {
      token = token.next = token_source.getNextToken();
    }
    lookaheadKind = -1;
    generation++;
    return token;
  }

  /** Get the specific Token. */
  public final Token getToken( final int index ) {
    // Looks index tokens ahead without moving token, buffering any it must read; index 0 returns
    // the current token.
    Token t = token;
    for( int i = 0; i < index; i++ ) {
      if( t.next != null ) {
        t = t.next;
      }
      else {
        t = t.next = token_source.getNextToken();
      }
    }
    return t;
  }


  private final int fetchNextKind() {
    // Peeks token.next, reading and linking it if absent, and caches its kind until the next
    // advance.
    if(( jj_nt = token.next ) == null )
    {
      token.next = token_source.getNextToken();
      return( lookaheadKind = token.next.kind );
    }
    else {
      return( lookaheadKind = jj_nt.kind );
    }
  }


  public ParseException generateParseException() {
    expectedSequences.removeAllElements();

    // One flag per token kind 0 to 33; the mask loop below can address kinds up to 63.
    boolean[] la1tokens = new boolean[ 34 ];
    for( int i = 0; i < 34; i++ ) {
      la1tokens[ i ] = false;
    }
    // The wanted kind is listed once and then cleared, so a later error does not repeat it.
    if( expectedKind >= 0 ) {
      la1tokens[ expectedKind ] = true;
      expectedKind = -1;
    }
    for( int i = 0; i < 19; i++ ) {
      // Only choice points tried at the failing position contribute: e.g. if ContainsExpression
      // leaves its loop at slot 2 and consumeToken(0) then fails with no token consumed in
      // between, slot 2's kinds are listed together with kind 0.
      if( choiceGenerations[ i ] == generation ) {
        for( int j = 0; j < 32; j++ ) {
          if(( firstSetMasks[ i ] & ( 1 << j )) != 0 ) {
            la1tokens[ j ] = true;
          }
          if(( secondSetMasks[ i ] & ( 1 << j )) != 0 ) {
            la1tokens[ 32 + j ] = true;
          }
        }
      }
    }
    for( int i = 0; i < 34; i++ ) {
      if( la1tokens[ i ] ) {
        // Each expected kind becomes its own one-token sequence.
        currentExpansion = new int[ 1 ];
        currentExpansion [ 0 ] = i;
        expectedSequences.addElement( currentExpansion );
      }
    }
    int[][] exptokseq = new int[expectedSequences.size()][];
    for( int i = 0; i < expectedSequences.size(); i++ ) {
      exptokseq[ i ] = (int[])expectedSequences.elementAt( i );
    }
    // Carries the last good token and the kind-to-text table, so the message can name the
    // unexpected token and the alternatives.
    return new ParseException( token, exptokseq, tokenImage );
  }


  /** Trace enabling. NOP not implemented. */
  final public void enable_tracing() {
  }


  /** Trace disabling. NOP not implemented. */
  final public void disable_tracing() {
  }
}

/*
 * Validates a Safir expression without building anything: validate runs the parser, and the
 * callbacks check only operand format. storeOp remembers the current operator, so that applyWord
 * and applyPhrase can check operands after a comparison operator (kinds 15 to 19) as numbers and
 * after kinds 20 and 21 as dates, while ranges are checked directly. Every failure path of
 * validate stores a SafirException in why_ and returns false; explain then turns it into a
 * message.
 */
package calrevik.lang;

import calrevik.util.ResourceBundle;

/*
 * SafirChecker.java - Verifies a Safir Expression's validity.
 */

/**
 * Checks for validity of a Safir expression.
 */
public  class  SafirChecker  extends  Safir
{
   /**
    * Reason for the last failed validate, or null after a successful one.
    */
   protected  SafirException   why_             = null;
   protected  Token            op_              = null;
   /**
    * Counts applyExpr calls, i.e. binary joins, since the last validate.
    */
   protected  int              countNodes_      = 0;

   /**
    * The parser calls this before any operand, so op_ is set whenever applyCstrt reads it.
    */
   protected  void storeOp( final Token op ) { op_ = op; }
   protected  void setParameter( final int parameter ){}

   protected  void applyExpr(         final Token op ) { countNodes_++; }
   protected  void applyProximityExpr( final Token op ){}

   /**
    * Words and phrases get the same format check, which depends on the stored operator.
    */
   protected  void applyWord( final String op ) throws SafirException { applyCstrt( op ); }
   protected  void applyPhrase( final String op ) throws SafirException { applyCstrt( op ); }
   protected  void applyGroup(){}

   /**
    * Between-ranges reach this directly, without applyCstrt, so both bounds are checked here
    * whatever the kind of op_.
    */
   protected  void applyDateRange( final String Op1, final String Op2 ) throws SafirException {
    checkDate( Op1 );
    checkDate( Op2 );
   }
   
   protected  void setLeftOperand( final String op ){}
    protected  void setRightOperand( final String op ){}
    protected  void setLeftOperandMode( final int mode ) {}
    protected  void setRightOperandMode( final int mode ) {}

   protected  void applyNumericRange( final String Op1, final String Op2 ) throws SafirException {
    checkNumeric( Op1 );
    checkNumeric( Op2 );
   }
   
  public SafirChecker()
    {
  }


  /**
   * @param dataBase Must be non-empty for the expression to be checked.
   * @param expr The Safir expression string to validate.
   * @return true if the expression is valid, false otherwise.
   */
  public boolean validate( final String dataBase, final String expr )
    {
    // Cleared first, so a success leaves no reason from an earlier call.
    why_ = null;

    // Both arguments must be non-empty; dataBase is only checked here, and an empty expr never
    // reaches the parser.
    if(     dataBase == null || dataBase.length() == 0
        || expr == null || expr.length() == 0 )
    {
      why_ = new SafirException( 0, "no arguments available" );
      return false;
    }

    countNodes_ = 0;

    // The return value of walk is not needed, since empty input was rejected above and any failure
    // arrives as an exception.
    try
    {
      // parse expr
      super.walk( expr );
    }
    catch( final SafirException e )
    {
      // A format failure raised by checkNumeric or checkDate is kept as it is.
      why_ = e;
      return false;
    }
    catch( final TokenError e )
    {
      why_ = new SafirException( 1, e.getMessage());
      return false;
    }
    catch( final ParseException e )
    {
    	// The parser rolls back before throwing, so currentToken.next is the token that could not
    	// be accepted.
    	final Token unexpected = e.currentToken.next;

    // A newline image gets code 2 with the whole expression; any other token gets code 3 naming
    // it.
    if( unexpected.image.equals( "\n" )) // Char is not printable
            why_ = new SafirException( 2, expr );
        else
        why_ = new SafirException( 3, unexpected.image, expr );

    return false;
    }
    catch( final StackOverflowError err )
    {
    	// Deep parenthesis nesting recurses through term and ContainsExpression until the stack
    	// runs out; the message keeps at most 200 characters, and "..." is appended even to
    	// shorter expressions.
    	final String  exprSnippet = expr.length() > 200 ? expr.substring( 0, 200 ) : expr;

      why_ = new SafirException( 7, exprSnippet + "..." );
      return false;
    }

    return true;
  }


  public String explain()
  {
    // Adds the help text from the resource bundle to the message of the last recorded failure.
    return why_.toString() + ResourceBundle.getMessage( "SafirChecker.HelpMessage" );
  }

  /** Checks the integrity of operands for operators which require it.
   * This is done for numeric and date constraints.
   */
  protected void applyCstrt( final String operand ) throws SafirException
  {
    // Any other operator kind, such as the kind 13 and 14 operators, accepts the operand without
    // checks.
    switch( op_.kind )
    {
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      	checkNumeric( operand );

        break;

      case 20:
      case 21:
        checkDate( operand );

      default:
    }
  }

  private void checkNumeric( final String operand ) throws SafirException
  {
    try
    {
    // Any string that Double accepts passes; otherwise code 5 is thrown with the parse error as
    // its cause.
    new Double( operand );
    }
    catch( final NumberFormatException e )
    {
      final SafirException ex =  new SafirException( 5, operand );

      ex.initCause( e );

      throw( ex );
    }
  }

  // Int-wise date checker
  private void checkDate( final String operand ) throws SafirException
  {
    boolean validity = true;

  	try
    {
  	// Reads the year from characters 0 to 3, the month from 5 and 6 and the day from 8 and 9;
  	// characters 4 and 7 are not read.
  	final int Year = Integer.parseInt( operand.substring( 0, 4 ));
  	final int Month = Integer.parseInt( operand.substring( 5, 7 ));
  	final int Day = Integer.parseInt( operand.substring( 8, 10 ));

    // Month must be 1 to 12 and Day at least 1; upper limits for Day follow.
    if( Month < 1 || Month > 12 || Day < 1 )
    {
        validity = false;
    }
    else if( Month == 2 )
    {
        // February: Day 29 needs a leap year, and anything above 29 fails.
        if( Day > 28 )
        {
        if( Day != 29 )
        {
        	validity = false;
        }
        else
        {
        	// Gregorian rule: a year divisible by 100 but not by 400 fails, as does one not
        	// divisible by 4, while a year divisible by 400 passes.
        	if(((( Year % 100 ) == 0 ) || ( Year % 4 != 0 )) && ( Year % 400 != 0 ))
        	{
        		validity = false;
          }
        }
      }
    }
    else
    {
        // Day 31 is allowed only in months 1, 3, 5, 7, 8, 10 and 12; for example Month 4 with Day
        // 31 fails, and any Day above 31 fails.
        if( Day > 30 )
        {
        if( Day != 31 )
        {
        	validity = false;
        }
        else if( Month != 1 && Month != 3 && Month != 5 && Month != 7 && Month != 8 && Month != 10 && Month != 12 )
        {
        	validity = false;
        }
      }
    }
    }
    catch( final NumberFormatException e )
    {
      // Non-numeric fields give the same code 4 as an impossible date, with the parse error as
      // cause.
      final SafirException ex = new SafirException( 4, operand );

      ex.initCause( e );

      throw( ex );
    }
    catch( final IllegalArgumentException e )
    {
        final SafirException ex = new SafirException( 4, operand );

      ex.initCause( e );

      throw( ex );
    }
	// Dates that parse but do not exist are reported with code 4 and no cause.
	if( !validity )
		{
			throw new SafirException( 4, operand );
	}
  }
}

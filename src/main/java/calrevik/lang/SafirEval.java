/*
 * Evaluates a filtering expression against one value, using the grammar callbacks the inherited
 * parser walk makes. Each word or phrase constraint pushes a Boolean onto argStack_, and the
 * logical and proximity callbacks pop two results and push one, so a well-formed walk leaves a
 * single result for validate to pop. The parsed operator, proximity parameter and operand strings
 * are kept in fields between callbacks. Text tests go through a SafirCollator, numeric tests parse
 * with Double, and date and AFTER/BEFORE tests compare strings.
 */
package calrevik.lang;

import java.util.Stack;

// Evaluates a filtering expression against a value
public class SafirEval extends Safir {
  
  /**
   * Operand stack of Boolean results; it is recreated by each validate call.
   */
  protected Stack             argStack_ = null;
  protected Token             op_ = null;
  protected String            value_ = null;
  public SafirCollator        safirCollator_;
  /**
   * Word-count limit for NEAR/WITHIN; it is reset to 0 per validate, and checkProximity returns
   * false for 0 or less.
   */
  protected int               parameter_ = 0;
  /**
   * Operand modes are passed on as SafirCollator match types, where 0 is EXACT_MATCH and 1 is
   * WILDCARD_MATCH.
   */
  protected int               leftOperandMode_ = 1;
  protected String            leftOperand_ = null;
  protected int               rightOperandMode_ = 1;
  protected String            rightOperand_ = null;
  
// Constructor(s)  

  public SafirEval() {                                           
    // Default Constructor
    this(0);                          // Default filter level
  }
      
  /**
   * The filter level becomes the collator strength; SafirCollator maps values outside 0 to 3 to 0.
   */
  public SafirEval(int filterLevel) {                                           
    super();                          // Base constructor
    safirCollator_ = new SafirCollator(filterLevel);
  }
  
  // Interface
  
  // Set filter level

  public void setFilterLevel(int filterLevel) {
    // This changes only the primary collator's strength; the secondary collator takes the stored
    // strength again on the next proximity check.
    safirCollator_.setStrength(filterLevel);
  }
  
  // Get filter level
  
  public int getFilterLevel() {
    
    return(safirCollator_.getStrength());
  }
  
  // validate filtering expression
  // returns true if value satisfies expression
  
  public boolean validate(String value, String expression) {

    // Validate arguments
    if ((value == null) || (value.length() == 0)) return(false); 
    if ((expression == null) || (expression.length() == 0)) return(false); 
        
    try {                                              // Wrap everything in a catch all to make sure no errors percolate up
      
      // All per-call state is reset here, so an instance can be reused for a new value and
      // expression, but not from two threads at once.
      argStack_ = new Stack();                         // Initialize stack
      op_ = null;                                      // Parsed operator
      value_ = value;                                  // Record value
      parameter_ = 0;                                  // Initialize parameter
      leftOperand_ = null;                             // Initialize left operand
      rightOperand_ = null;                            // Initialize right operand
      
      // Walk the expression
      
      if (!super.walk(expression)) return(false);
      
    } catch (SafirException e) {                       // Never throws exceptions
      
      return(false);
    } catch (TokenError e) {                           // Never throws exceptions
      
      return(false);
    } catch (ParseException e) {                       // Never throws exceptions
      
      return(false);
    } catch (StackOverflowError e) {                   // Return false when stack overflows
      
      return (false);
    }    
    // The final Boolean left on the stack by the walk is the result.
    return (((Boolean) argStack_.pop()).booleanValue());
  }
  
// Grammar callbacks

  protected void storeOp(Token op) {                                   
    
    op_ = op;                         // Store operator          
  }
    
  protected void setParameter(int parameter) {                                   
    
    parameter_ = parameter;           // Store parameter          
  }
  
  protected void applyExpr(Token op) {                                   
    
    boolean b1;
    boolean b2;
    
    // Evalutate expression
    
    b2 = ((Boolean) argStack_.pop()).booleanValue();
    // The right operand was pushed last, so it is popped first; with ANDNOT this gives left AND
    // NOT right.
    b1 = ((Boolean) argStack_.pop()).booleanValue();

    // Apply operator and push back on stack of arguments

    switch (op.kind) {
      
      case SafirConstants.AND:                
        argStack_.push(new Boolean(b1 && b2));
        break;
      case SafirConstants.OR:                
        argStack_.push(new Boolean(b1 || b2));
        break;
      case SafirConstants.ANDNOT:                
        argStack_.push(new Boolean(b1 && !b2));
        break;
    }
  }
   
  /**
   * Proximity is judged on the stored operand strings rather than on the two popped word results,
   * which is why those results are only discarded.
   */
  protected void applyProximityExpr(Token op) {                                   
    
    // Discard the operand results
    
    argStack_.pop();
    argStack_.pop();

    // Apply operator and push back on stack of arguments
    
    switch (op.kind) {
      
      case SafirConstants.NEAR:                
        // NEAR accepts the operands in either order within parameter_ words; WITHIN requires the
        // left operand to come first.
        argStack_.push(new Boolean(safirCollator_.checkProximity(SafirCollator.NEAR, leftOperand_, parameter_, rightOperand_,value_,leftOperandMode_,rightOperandMode_)));
        break;
      case SafirConstants.WITHIN:                
        argStack_.push(new Boolean(safirCollator_.checkProximity(SafirCollator.WITHIN, leftOperand_, parameter_, rightOperand_,value_,leftOperandMode_,rightOperandMode_)));
        break;
    }
  }
  
  protected void setLeftOperand(String op) {                                   
    
    leftOperand_ = op;                // Store left operand         
  }
  
  protected void setRightOperand(String op) {                                   
    
    rightOperand_ = op;               // Store right operand         
  }
  
  protected void setLeftOperandMode(int mode) {
    
    leftOperandMode_ = mode;          // Store format
  }
  
  protected void setRightOperandMode(int mode) {
    
    rightOperandMode_ = mode;         // Store format
  }
  
  /**
   * Word and phrase both go through applyCstrt; because the call is virtual, a subclass override
   * of applyCstrt also handles words.
   */
  protected void applyWord(String arg) throws SafirException {                                   
    
    applyCstrt(arg);                  // Apply operator
  }
  
  protected void applyPhrase(String arg) throws SafirException {                                   
  
    applyCstrt(arg);                  // Apply operator
  }
  
  protected void applyGroup() {                                   
  
    // Nothing to do here
  }
  
  protected void applyDateRange(String var, String dummy) throws SafirException {                                   
    
    boolean b1;
    boolean b2;
      
    switch (op_.kind) {
      case SafirConstants.BETWEEN:      // Date range
        // The comparisons are on plain text, so the value falls within the inclusive range only
        // when its text sorts between the bounds, e.g. "2020-05-01" between "2020-01-01" and
        // "2020-12-31".
        b1 = (var.compareTo(value_) <= 0);
        b2 = b1 && (dummy.compareTo(value_) >= 0);
        argStack_.push(new Boolean(b2));
        break;
    }
  }
  
  protected void applyNumericRange(String var, String dummy) throws SafirException {                                   
    
    double x;
    double x1;
    double x2;
    boolean b1;
    boolean b2;
      
    switch (op_.kind) {
      case SafirConstants.BETWEEN:      // Numeric range
        try {
          x = Double.valueOf(value_).doubleValue();
          x1 = Double.valueOf(var).doubleValue();
          x2 = Double.valueOf(dummy).doubleValue();
        } catch (NumberFormatException e) {               
          // A failed parse of the value or of either bound is reported as INVALID_NUMBER with the
          // value text.
          throw new SafirException(SafirException.INVALID_NUMBER, value_);
        } 
        // Both bounds are inclusive: value 5 with range 1 to 5 gives true.
        b1 = (x1 <= x);
        b2 = (x2 >= x);
        argStack_.push(new Boolean(b1 && b2));
        break;
    }
  }

  protected void applyCstrt(String arg) throws SafirException {

    switch (op_.kind) {
      
      case SafirConstants.CONTAINS:       
        // CONTAINS passes the left operand mode as the match type, and a position of 0 or more
        // counts as found.
        argStack_.push(new Boolean(safirCollator_.isSubString(value_, arg, leftOperandMode_) > -1));
        break;
      case SafirConstants.EQUALS_TO:
        argStack_.push(new Boolean(safirCollator_.isEquals(value_, arg)));
        break;
      case SafirConstants.EQUALS:
        try {
          // Both sides are narrowed to float before comparing, so numbers that differ only beyond
          // float precision compare as equal.
          argStack_.push(new Boolean(Double.valueOf(value_).floatValue() ==
                                        Double.valueOf(arg).floatValue()));
        } catch (NumberFormatException e) {               
          throw new SafirException(SafirException.INVALID_NUMBER, value_);
        } 
        break;
      case SafirConstants.LOWER:
        try {
          argStack_.push(new Boolean(Double.valueOf(value_).doubleValue() < 
                                        Double.valueOf(arg).doubleValue()));
        } catch (NumberFormatException e) {               
          throw new SafirException(SafirException.INVALID_NUMBER, value_);
        } 
        break;
      case SafirConstants.GREATER:
        try {
          argStack_.push(new Boolean(Double.valueOf(value_).doubleValue() > 
                                        Double.valueOf(arg).doubleValue()));
        } catch (NumberFormatException e) {               
          throw new SafirException(SafirException.INVALID_NUMBER, value_);
        } 
          break;                                      
      case SafirConstants.EQULOWER:
        try {
        argStack_.push(new Boolean(Double.valueOf(value_).doubleValue() <= 
                                      Double.valueOf(arg).doubleValue()));
        } catch (NumberFormatException e) {               
          throw new SafirException(SafirException.INVALID_NUMBER, value_);
        } 
        break;
      case SafirConstants.EQUGREATER:
        try {
          argStack_.push(new Boolean(Double.valueOf(value_).doubleValue() >= 
                                        Double.valueOf(arg).doubleValue()));
        } catch (NumberFormatException e) {               
          throw new SafirException(SafirException.INVALID_NUMBER, value_);
        } 
          break;
      case SafirConstants.AFTER:
          // AFTER and BEFORE compare text lexicographically, so "10" sorts before "9" and BEFORE
          // gives true for value "10" and argument "9".
          argStack_.push(new Boolean(value_.compareTo(arg) > 0)); 
          break;
      case SafirConstants.BEFORE:
        argStack_.push(new Boolean(value_.compareTo(arg) < 0));
        break;
    }
  }
}

/*
 * Scores how well a value matches an expression on a 0 to 100 scale instead of a plain true/false.
 * It reuses SafirEval's walk and overrides the callbacks so each term adds to terms_, and each
 * satisfied term adds to matches_, weighted 1 for a word, 3 for a phrase and 4 for a proximity
 * test; AND and ANDNOT adjust the total further. matches then turns the match and term counts into
 * a percentage.
 */
package calrevik.lang;

public class SafirMatch extends SafirEval {
  
  int                         matches_ = 0;
  int                         terms_ = 0;
  /**
   * Weight of the most recent true result; ANDNOT subtracts twice this weight when its right side
   * is true.
   */
  int                         last_ = 0;
  
  // Constructor(s)
      
  public SafirMatch() {                                           
    // Default Constructor
    super(0);                         // Default filter level
  }
      
  public SafirMatch(int filterLevel) {                                           
    super(filterLevel);               // Set filter level
  }
  
  // Interface
  
  // matches filtering expression
  // returns a number between 0 and 100 measuring the degree of matching
  
  public int matches(String value, String expression) {
    
    // Validate arguments
    if ((value == null) || (value.length() == 0)) return(0); 
    if ((expression == null) || (expression.length() == 0)) return(0); 

    boolean result;
    float ratio = 0;

    matches_ = 0;
    terms_ = 0;
    
    // The boolean result matters only for the single-term case; the score otherwise comes from the
    // counters.
    result = super.validate(value, expression);
    
    if ((terms_ == 0) || (matches_ <= 0)) {
      
      return(0);                             // No terms or no matches
    }
    
    // One satisfied word term scores 57.
    if (result && (terms_ == 1) && (matches_ == 1)) { // Single term match
      
      ratio = (float) 0.57;
    } else {
      
      // One match out of two terms is raised to 2, so the score becomes round(100 * 2 / (2.48 *
      // 2)) = 40.
      if ((matches_ == 1) && (terms_ == 2)) { // Two terms match
        
        matches_ = 2;                         // Perfect match
      }
      
      if (terms_ <= 2) {
        
        // Example: one term that is a phrase gives matches_ 3, so min(3 / 2.48, 1) = 1 and the
        // score is 100.
        ratio = (float) Math.min(matches_ / ((float) 2.48 * terms_), (float) 1.0); 
      } else {
        
        // Example: three terms with 3 matches give 3 / (1.88 * 3) = 0.53, a score of 53.
        ratio = (float) Math.min(matches_ / ((float) 1.88 * terms_), (float) 1.0);
      }
    }
    
    return(Math.round(100 * ratio)); 
  }                                                   
  
  // void cleanUp() - overrides Safir.cleanUp() 
  
  public void cleanUp() {                                           
    
    // Do nothing
  } 
  
  /**
   * Because cleanUp is a no-op here, the inherited input stream is released only through this
   * method.
   */
  public void explicitCleanUp() {
    
    if (jj_input_stream != null) {
      
      jj_input_stream.release();
    }
  }
  
  // Grammar callbacks
  
  protected void applyExpr(Token op) {                                   
    
    boolean b1;
    boolean b2;
      
    // Evalutate expression
    
    b2 = ((Boolean) argStack_.pop()).booleanValue();
    b1 = ((Boolean) argStack_.pop()).booleanValue();

    // Apply operator and push back on stack of arguments

    switch (op.kind) {
      
      case SafirConstants.AND:
        if (b1 && b2) matches_++;
        argStack_.push(new Boolean(b1 && b2));
        
        break;
        
      case SafirConstants.ANDNOT:
      // A true right side takes away twice the weight of the most recent true result, so matches_
      // can drop to 0 or below, and matches then returns 0.
      if (!b2) matches_ = matches_ + 2;
      else {                              // b2 true
        
        matches_ = matches_ - 2 * last_;
      }
        argStack_.push(new Boolean(b1 && !b2));
        break;
        
      case SafirConstants.OR:                
        argStack_.push(new Boolean(b1 || b2));
        break;
    }
  }
  
  protected void applyProximityExpr(Token op) {                                   
      
    // Discard the operand results
    argStack_.pop();
    argStack_.pop();

    // Apply operator and push back on stack of arguments
    switch (op.kind) {
      
      case SafirConstants.NEAR:                
        // A satisfied proximity test adds 4 to matches_, but it does not add to terms_.
        recordResult(safirCollator_.checkProximity(SafirCollator.NEAR, leftOperand_, parameter_, rightOperand_,value_,leftOperandMode_,rightOperandMode_), 4);
        break;
      case SafirConstants.WITHIN:                
        recordResult(safirCollator_.checkProximity(SafirCollator.WITHIN, leftOperand_, parameter_, rightOperand_,value_,leftOperandMode_,rightOperandMode_), 4);
        break;
    }
  }

  protected void applyPhrase(String arg) throws SafirException {                                   
  
    terms_++;
    // SafirEval's applyCstrt is called directly so that this class's override does not count the
    // term a second time.
    super.applyCstrt(arg);            // Apply operator as usual
    
    // The popped result is pushed back by recordResult, so the stack stays balanced.
    recordResult(((Boolean) argStack_.pop()).booleanValue(), 3); // Record results
  }
    
  protected void applyCstrt(String arg) throws SafirException {
    
    boolean b = false;
    
    terms_++;
    
    try {
      super.applyCstrt(arg);
      b = ((Boolean) argStack_.pop()).booleanValue();
    } catch (SafirException e) {
      
      switch(e.getId()) {         

        // A value that does not parse as a number counts as a failed term instead of ending the
        // walk; any other error still propagates.
        case SafirException.INVALID_NUMBER:
          b = false;
          break;
        default:
          throw e;
      }
    }
    
    recordResult(b);                              
  }
  
  private void recordResult(boolean result) {
    
    recordResult(result, 1);
  }
  
  /**
   * Each true result adds its weight to matches_ and becomes last_; the result is always pushed
   * back onto the stack.
   */
  private void recordResult(boolean result, int multiplier) {
    
    if (result == true) {
      
      last_ = 1 * multiplier;
      matches_ += last_;
    }
    argStack_.push(new Boolean(result));
    return;
  }
}

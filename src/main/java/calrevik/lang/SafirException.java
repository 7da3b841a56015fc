/*
 * Parse exception that carries an error id, an optional operator and the failing expression.
 * toString looks up a localized message for the id and appends the expression in square brackets.
 */
package calrevik.lang;

public class SafirException extends ParseException {

     /**
      * Error ids; toString selects the message key from these values.
      */
     public static final int             FATAL_ERROR            = 0;
     public static final int             SYNTAX_ERROR           = 1;
     public static final int             MISSING_PAREN          = 2;
     public static final int             INVALID_OP             = 3;
     public static final int             INVALID_DATE           = 4;
     public static final int             INVALID_NUMBER         = 5;
     public static final int             INVALID_RANGE          = 6;
     public static final int             TOO_COMPLEX            = 7;
     
     protected int                       id_;
     /**
      * Only the three-argument constructor sets op_; it fills the placeholder of the INVALID_OP
      * message.
      */
     protected String                    op_;
     protected String                    expr_;
     
// Constructors
    
    public SafirException(int id, String expr) {
      id_ = id;
      
      expr_ = expr;
    }

    public SafirException(int id, String op, String expr) {
      id_ = id;
      
      op_ = op;
      expr_ = expr;
    }
    
    public int getId() {
      
      return(id_);
    }
    
    public String getExpression() {
      
      return(expr_);
    }
    
    public String toString() {
      
      // An id outside the listed constants leaves the message empty, so the result is just "
      // [expr]".
      String s = "";                       // Initialize buffer
      
      switch(id_) {
        
        case FATAL_ERROR:
          s = calrevik.util.ResourceBundle.getMessage("SafirException.FatalError");
          break;
        case SYNTAX_ERROR:
          s = calrevik.util.ResourceBundle.getMessage("SafirException.SyntaxError");
          break;
        case MISSING_PAREN:
          s = calrevik.util.ResourceBundle.getMessage("SafirException.MissingParent");
          break;
        case INVALID_OP:
          // The compound message takes op_ as its single argument, which stays null when the
          // two-argument constructor was used.
          s = calrevik.util.ResourceBundle.getCompoundMessage("SafirException.InvalidOperator", new String[]{op_});
          break;
        case INVALID_DATE:
          s = calrevik.util.ResourceBundle.getMessage("SafirException.InvalidDate");
          break;
        case INVALID_NUMBER:
          s = calrevik.util.ResourceBundle.getMessage("SafirException.InvalidNumber");
          break;
        case INVALID_RANGE:
          s = calrevik.util.ResourceBundle.getMessage("SafirException.InvalidRange");
          break;
        case TOO_COMPLEX:
          s = calrevik.util.ResourceBundle.getMessage("SafirException.TooComplex");
          break;
      }
      
      return (s + " [" + expr_ + "]");
    }
}

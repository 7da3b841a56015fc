package calrevik.lang;

import calrevik.data.Constraint;

/**
 * Base of the translators of a constraint into another query syntax: walks
 * the Safir expression of the constraint; the sub-class builds its result in
 * the callbacks of the words, phrases, ranges and operators.
 */
public abstract class SafirTranslator extends Safir {

  /** Operators of the target syntax; a null operator cannot be translated. */
  protected String  andOp_;
  protected String  orOp_;
  protected String  andnotOp_;
  protected boolean useRange_;
  protected boolean usePhrase_;

  protected Token   op_ = null;
  protected int     parameter_ = 0;
  protected String  leftOperand_ = null;
  protected int     leftOperandMode_ = 1;
  protected String  rightOperand_ = null;
  protected int     rightOperandMode_ = 1;

  public SafirTranslator(String andOp, String orOp, String andnotOp, boolean useRange, boolean usePhrase) {
    andOp_ = andOp;
    orOp_ = orOp;
    andnotOp_ = andnotOp;
    useRange_ = useRange;
    usePhrase_ = usePhrase;
  }

  /**
   * Walks the expression of the constraint through the callbacks.
   *
   * @return false if the expression is empty or not a valid Safir expression.
   */
  public boolean translate(Constraint constraint) {
    try {
      return walk(constraint.toEval());
    }
    catch (ParseException e) {
      return false;
    }
  }

  protected void storeOp(Token op) { op_ = op; }
  protected void setParameter(int parameter) { parameter_ = parameter; }
  protected void applyGroup() {}
  protected void setLeftOperand(String op) { leftOperand_ = op; }
  protected void setLeftOperandMode(int mode) { leftOperandMode_ = mode; }
  protected void setRightOperand(String op) { rightOperand_ = op; }
  protected void setRightOperandMode(int mode) { rightOperandMode_ = mode; }
}

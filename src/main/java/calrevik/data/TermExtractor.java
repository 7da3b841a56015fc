/*
 * Collects the distinct terms of a query's constraints by hooking the translation callbacks of
 * SafirTranslator. Each callback pushes a list of terms onto termStack, and the operator callbacks
 * pop two lists and push their union back. After translate returns, the list on top holds the
 * constraint's terms. getTerms merges those terms into its answer without duplicates, keeping
 * first-seen order, then clears the stack.
 */
package calrevik.data;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import calrevik.lang.SafirTranslator;
import calrevik.lang.Token;

/**
 * TermExtractor extracts all the terms found in a query structure.
 * <p>This class extracts all the terms inside the query. Each term appears
 * only once in the extracted list.
 *
 */

public class TermExtractor extends SafirTranslator {

  /**
   * termStack is used to store the current result.
   */
  private LinkedList termStack = null;

  public TermExtractor() {
    this(true);
  }

  public TermExtractor(boolean usePhrase) {
    this(usePhrase, true);
  }

  public TermExtractor(boolean usePhrase, boolean useRange) {
    super(
      " ", " ", (usePhrase ? 
                 null : 
                 " "), 
      useRange, 
      true);
    termStack = new LinkedList();
  }


  public List getTerms(Query query) {
    return getTerms(query.getConstraints());
  }  
    

  public List getTerms(Constraint constraint) {
    ArrayList terms = new ArrayList();
    super.translate(constraint);
    addUnique(popResult(), terms);
    // Clearing drops any lists still on the stack so they cannot leak into a later call.
    termStack.clear();
    return terms;
  }  

  public List getTerms(Enumeration e) {
    ArrayList terms = new ArrayList();

    while (e.hasMoreElements()) {
      Constraint constraint = (Constraint)e.nextElement();
      super.translate(constraint);
      addUnique(popResult(), terms);
    }
    termStack.clear();
    return terms;
  }

  // **************************************************
  // Instance methods: redefined methods
  protected void applyExpr(Token op) {
    // The right operand was pushed last, so it is popped first; appending it to result1 keeps the
    // terms in left-to-right order.
    List result2 = popResult();
    List result1 = popResult();
    switch (op.kind) {
    case 8:
    case 9:
      result1.addAll(result2);
      pushResult(result1);
      break;
    case 10:
      // When andnotOp_ is null, the right operand's terms are dropped and only the left side's are
      // kept.
      if (andnotOp_ != null) result1.addAll(result2);
      pushResult(result1);
      break;
    default:
      ;
    }
  }

  protected void applyProximityExpr(Token op) {
    List result2 = popResult();
    List result1 = popResult();
    switch (op.kind) {
    case 11:
    case 12:
      result1.addAll(result2);
      pushResult(result1);
      break;
    default:
      ;
    }
  }
  
  protected void applyWord(String word) {
    pushTerm(word);
  }

  protected void applyPhrase(String phrase) {
    // For example, the phrase red car becomes one quoted term "red car" when usePhrase_ is set,
    // otherwise the two terms red and car.
    if (usePhrase_) pushTerm('"' + phrase + '"');
    else {
      List result = new ArrayList();
      StringTokenizer tokenizer = new StringTokenizer(phrase, " ");
      while (tokenizer.hasMoreTokens())
        result.add(tokenizer.nextToken());
      pushResult(result);
    }
  }

  protected void applyDateRange(String lowerkey, String higherkey) {
    // Each bound becomes its own single-term list on the stack.
    pushTerm(lowerkey);
    pushTerm(higherkey);
  }
  
  protected void applyNumericRange(String lowerkey, String higherkey) {
    pushTerm(lowerkey);
    pushTerm(higherkey);
  }

  // **************************************************
  // Instance methods: internal methods

  private List popResult() {
    return (List)termStack.removeFirst();
  }

  private void pushResult(List result) {
    termStack.addFirst(result);
  }

  private void pushTerm(String term) {
    List result = new ArrayList(1);
    result.add(term);
    termStack.addFirst(result);
  }

  private void addUnique(List terms, List result) {
    for (Iterator i = terms.iterator(); i.hasNext(); ) {
      String term = (String)i.next();
      // The linear contains check keeps only the first occurrence of each term, so cost grows with
      // the square of the term count.
      if (!result.contains(term)) {
        result.add(term);
      }
    }
  }
}

/*
 * Prints console progress for an account upgrade, which runs as an upgrade phase and then a
 * consistency-check phase, with an alter-structure step announced separately. Account and query
 * indexes start at 0 and are incremented before printing, so the first item shows as 1.
 * convertError_ counts both upgrade and check errors. beginUpgrade and beginCheckConsistency reset
 * it, so each summary counts only its own phase's errors. Both summaries report the account total
 * received at beginUpgrade.
 */
package tools;

class TextAcntUpgListener implements java.beans.PropertyChangeListener{
  /**
   * The number of accounts that will be processed for this update
   */
  int convertAccountNumber_ = 0;
  /**
   * The number of queries to convert for the current account
   */
  int convertCurrentQueryNumber_ = 0;
  /**
   * The index of the current account that is processed
   */
  int currentConvertAccount_ = 0;
  /**
   * the index of the current query that is processed
   */
  int currentConvertQuery_ = 0;
  /**
   * The id of the current account that is processed
   */
  Long currentConvertAccountId_;
  /**
   * Errors in the current phase; incremented by errorUpgradeQuery and errorCheckQuery.
   */
  int convertError_ = 0;

  public void propertyChange(java.beans.PropertyChangeEvent pce){
    String propertyName = pce.getPropertyName();
    if("beginUpgrade".equals(propertyName)) {
      // The new value must be an Integer: the number of accounts, used by both phases' messages
      // and summaries.
      convertAccountNumber_ = ((Integer)pce.getNewValue()).intValue();
      currentConvertAccount_ = 0;
      convertError_ = 0;
      System.out.print("\n"); 
    }else if("endUpgrade".equals(propertyName)) {
      Object[] args = new Object[] { new Integer(convertAccountNumber_),
                                     new Integer(convertError_)};
      System.out.println("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.ConvertEndMsg", args)); 
    }else if("beginUpgradeAccount".equals(propertyName)) {
      currentConvertAccountId_ = (Long)pce.getNewValue();
      // Incremented before printing. Example: with a total of 2, the accounts show as 1 of 2, then
      // 2 of 2.
      currentConvertAccount_++;
      Object[] args = new Object[] { new Integer(currentConvertAccount_), 
                                     new Integer(convertAccountNumber_), currentConvertAccountId_};
      // The trailing spaces erase what is left of a longer query line this account line
      // overwrites.
      System.out.print("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.ConvertAccountMsg", args)+"              "); 
    }else if("upgradeQueriesNumber".equals(propertyName)) { 
      convertCurrentQueryNumber_ = ((Integer)pce.getNewValue()).intValue();
      // Reset for each account, so query numbering restarts at 1 within every account.
      currentConvertQuery_ = 0;
    }else if("beginUpgradeQuery".equals(propertyName)) { 
      currentConvertQuery_++;
      Object[] args = new Object[] { new Integer(currentConvertAccount_), 
                                     new Integer(convertAccountNumber_), currentConvertAccountId_, 
                                     new Integer(currentConvertQuery_), 
                                     new Integer(convertCurrentQueryNumber_), pce.getNewValue()};
      System.out.print("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.ConvertQueryMsg",
                                                                           args));
    }else if("beginCheckConsistency".equals(propertyName)) {
       convertError_ = 0;
       // The account counter restarts for the check phase; convertAccountNumber_ keeps its value
       // from beginUpgrade.
       currentConvertAccount_= 0;
       System.out.println("\n"+calrevik.util.ResourceBundle.getMessage("Account.ConvertCheckMsg")); 
    }else if("beginAccountCheckConsistency".equals(propertyName)) {
      currentConvertAccountId_ = (Long)pce.getNewValue();
      currentConvertAccount_++;
      Object[] args = new Object[] { new Integer(currentConvertAccount_), currentConvertAccountId_};
      System.out.print("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.ConvertCheckAccountMsg",args)); 
    }else if("beginQueryCheckConsistency".equals(propertyName)) { 
      // Check lines show the account index, the account id and the event's value, with no query
      // index or total.
      Object[] args = new Object[] { new Integer(currentConvertAccount_), 
                                     currentConvertAccountId_, pce.getNewValue()};
      System.out.print("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.ConvertCheckQueryMsg",args)); 
    }else if("beginAlterStructure".equals(propertyName)) { 
      System.out.println("\n"+calrevik.util.ResourceBundle.getMessage("Account.ConvertAlterDBMsg")); 
    }else if("errorUpgradeQuery".equals(propertyName)) {
      convertError_++;
      Object[] args = new Object[] {pce.getNewValue()};
      // The leading newline starts the error on a fresh line, away from the carriage-return
      // progress line.
      System.out.print("\n\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.ConvertErrorUpgQueryMsg", args)); 
    }else if("errorCheckQuery".equals(propertyName)) {
      convertError_++;
      Object[] args = new Object[] {pce.getNewValue()};
      System.out.print("\n\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.ConvertErrorCheckQueryMsg", args)); 
    }else if("endCheckConsistency".equals(propertyName)) {
      Object[] args = new Object[] { new Integer(convertAccountNumber_),
                                     new Integer(convertError_)};
      // Uses the account total from the upgrade phase, not the number of accounts counted during
      // the check.
      System.out.println("\r\t "+calrevik.util.ResourceBundle.getCompoundMessage("Account.ConvertCheckEndMsg", args)+"     "); 
    }
  }	
}

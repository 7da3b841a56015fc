/*
 * Prints console progress for an account migration that reports its steps as property-change
 * events: each event's property name picks a branch, and the counters kept in fields turn begin
 * and end notifications into "item n of total" lines. The migration runs in phases (create tables,
 * copy logins, copy accounts, copy queries). Each total event (loginNumber, accountNumber,
 * numberQueriesAccount) has to arrive before its begin events, because it resets the matching
 * index to 1. The query phase reuses the account total saved during the account phase.
 */
package tools;

class TextAcntMigrateListener implements java.beans.PropertyChangeListener{

  /**
   * Number of logins to copy
   */
  int loginNumber_;
  /**
   * Number of current logins copied
   */
  int currentLoginIndex_;
  /**
   * Number of accounts to copy
   */
  int accountNumber_;
  /**
   * Number of current account copied
   */
  int currentAccountIndex_;
  /**
   * Number of queries copied 
   */
  int totalQueryCopied_;
  /**
   * Number of current query copied
   */
  int currentQueryIndex_;	
  /**
   * The number of query to copy for the current account
   */
  int queryNumber_;
  /**
   * Current account id
   */
  Long currentAccountId_;

  /**
   * Count of errorCopyQuery events, reported with the total copied in the endCopyQueries summary;
   * each beginCopyQuery sets it back to 0.
   */
  int queryError_;

  public void propertyChange(java.beans.PropertyChangeEvent pce){
    String propertyName = pce.getPropertyName();
    if("beginCreateTables".equals(propertyName)) {
      System.out.println("\n"+calrevik.util.ResourceBundle.getMessage("Account.MigrateCreateTablesMsg"));
    }else if("endCreateTables".equals(propertyName)) {
    }else if("beginCopyLogins".equals(propertyName)) {
      System.out.println("\n"+calrevik.util.ResourceBundle.getMessage("Account.MigrateCopyLoginsMsg"));
    } else if("loginNumber".equals(propertyName)) {
      // The new value must be an Integer or the cast throws ClassCastException. The index starts
      // at 1, so with a total of 3 the logins print as 1/3, 2/3, 3/3 and the index ends at 4.
      loginNumber_ = ((Integer)pce.getNewValue()).intValue();
      currentLoginIndex_ = 1;
    }else if("beginCopyLogin".equals(propertyName)) {
      Object[] args = new Object[] { new Integer(currentLoginIndex_), new Integer(loginNumber_), pce.getNewValue()};      
      // The leading carriage return and print (not println) make each login's line overwrite the
      // previous one; endCopyLogins later ends the line with println.
      System.out.print("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.MigrateCopyLoginMsg",args)); 
      currentLoginIndex_++;
    }else if("endCopyLogin".equals(propertyName)) {
    }else if("endCopyLogins".equals(propertyName)) {
      Object[] args = new Object[]{new Integer(loginNumber_)};      
      // The trailing spaces blank out any characters left from a longer progress line that this
      // summary overwrites.
      System.out.println("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.MigrateEndCopyLoginsMsg",args)+"     ");
    }else if("beginCopyAccounts".equals(propertyName)) {
      System.out.println("\n"+calrevik.util.ResourceBundle.getMessage("Account.MigrateCopyAccountsMsg"));
    }else if("accountNumber".equals(propertyName)) {
      accountNumber_ = ((Integer)pce.getNewValue()).intValue();
      currentAccountIndex_ = 1;
    }else if("beginCopyAccount".equals(propertyName)) {
      Object[] args = new Object[] { new Integer(currentAccountIndex_), new Integer(accountNumber_), pce.getNewValue()};      
      System.out.print("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.MigrateCopyAccountMsg",args));
      currentAccountIndex_++;
    }else if("endCopyAccount".equals(propertyName)) {
    }else if("endCopyAccounts".equals(propertyName)) {
      Object[] args = new Object[]{new Integer(accountNumber_)};
      System.out.println("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.MigrateEndCopyAccountsMsg",args)+"     "); 
    }else if("beginCopyQueries".equals(propertyName)) {
      System.out.println("\n"+calrevik.util.ResourceBundle.getMessage("Account.MigrateCopyQueriesMsg"));
      // The query phase restarts account counting at 1 but keeps accountNumber_ from the account
      // phase, so the lines read "account i of accountNumber_".
      totalQueryCopied_ = 0;
      currentAccountIndex_ = 1;
    }else if("beginCopyQueriesAccount".equals(propertyName)) {
      // The new value must be a Long; it is shown with every query line of this account.
      currentAccountId_ = (Long)pce.getNewValue();
    }else if("numberQueriesAccount".equals(propertyName)) {
       queryNumber_ = ((Integer)pce.getNewValue()).intValue();
       currentQueryIndex_ = 1;
    }else if("beginCopyQuery".equals(propertyName)) {

      // The arguments are, in order: account index, account total, account id, query index, query
      // total for this account, and the event's value.
      Object[] args = new Object[] { new Integer(currentAccountIndex_), new Integer(accountNumber_), currentAccountId_, 
                                               new Integer(currentQueryIndex_), new Integer(queryNumber_), pce.getNewValue()};      
      System.out.print("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.MigrateCopyQueryMsg",args)+"     ");

      currentQueryIndex_++;
      totalQueryCopied_++;
      queryError_ = 0;
    }else if("endCopyQuery".equals(propertyName)) {
    }else if("endCopyQueriesAccount".equals(propertyName)) {
      // Moves the account index on only when all of one account's queries are done, not on each
      // query.
      currentAccountIndex_++;
    }else if("endCopyQueries".equals(propertyName)) {
      Object[] args = new Object[] { new Integer(totalQueryCopied_), new Integer(queryError_)};
      System.out.println("\r\t"+calrevik.util.ResourceBundle.getCompoundMessage("Account.MigrateEndCopyQueriesMsg",args)+"                                      ");
    }else if("errorCopyQuery".equals(propertyName)) {
      Object[] args = new Object[] { pce.getNewValue()};      
      // The leading newline and println keep the error on its own line, so later carriage-return
      // progress does not overwrite it.
      System.out.println("\n"+calrevik.util.ResourceBundle.getCompoundMessage("Account.MigrateErrorQueryMsg",args)); 
      queryError_++;
    }
  }  
}

/*
 * Command-line tool that creates, lists, deletes, re-passwords, initializes, upgrades and migrates
 * server accounts. processArgs reads the arguments twice: the first pass finds -d and -l so the
 * configuration directory and localized messages are set before option words are compared, and the
 * second pass runs each command left to right. Commands act through the AccessController and
 * ContextStorage taken from a UserManager built once in processArgs. Passwords and yes/no answers
 * are read from standard input. Every failure goes through exitWithMessage or exitWithError, which
 * end the process through shutdownAndExit with code 1.
 */
package tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import calrevik.server.TrimmerLog;
import calrevik.server.security.PermissionException;
import calrevik.server.user.AccountException;
import calrevik.server.user.DatabaseUpgrader;
import calrevik.server.user.MigrationRunner;
import calrevik.server.user.UserManager;
import calrevik.storeapi.AccessController;
import calrevik.storeapi.Account;
import calrevik.storeapi.ContextStorage;
import calrevik.storeapi.UserManagerFactory;
import calrevik.util.BinaryPrintStream;
import calrevik.util.ConfigException;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;
import calrevik.util.ServerResourceManagerImpl;

/** TextAccountEditor simple Command Line Tool to edit accounts. */
public class TextAccountEditor {

  /** designated locale */
  private Locale locale = null;

  /** list locks in locked situation */
  private boolean listLocks = false;

  /**
   * Null until processArgs builds it, so shutdownAndExit skips the shutdown for exits that happen
   * earlier; initializeDatabase relies on it having been set.
   */
  private UserManager userManager;
  
  /** Default constructor */
  public TextAccountEditor() {
    // This value is used by loadMessages, which first tries its language and replaces it with
    // ResourceBundle.DEFAULT_LOCALE_OBJ if that bundle cannot be loaded.
    locale = Locale.getDefault();
    try {
    
      // Initialize Global configuration and Server resources
      ResourceBundle.init(new ServerResourceManagerImpl());
      // Messages are loaded here, before any argument is read, so the usage and missing-argument
      // texts printed during parsing are available; loadMessages may later re-initialize the
      // bundles from the configuration directory.
      ResourceBundle.loadBundle(ResourceBundle.DEFAULT_LOCALE_OBJ.getLanguage());
      
    } catch (ConfigException e) {
    
      // userManager is still null at this point, so the exit below only prints and ends the
      // process.
      e.printStackTrace();
      exitWithMessage(1, "TextAccountEditor has FAILED to init and load Server Bundles (Properties files). Maybe some English properties files do not exist. Please contact your Administrator.\nCaught:" + e);

    }
    
  }

  /**
   * Reads one line from standard input and returns it as typed; at end of input readLine returns
   * null, and that null is passed unchanged to createAccount or modifyAccountProps.
   */
  public String getPasswordFromStdin() {
    
    BufferedReader br = null;
    try {
    
      // A new reader over System.in is built on every call; the same is done in confirmAction.
      br = new BufferedReader(new InputStreamReader(System.in));
      return br.readLine();
      
    } catch (IOException ioe) {
    
      System.err.println(ResourceBundle.getMessage("Account.CreateErrorMsg"));
      System.err.println("Caught exception:" + ioe);
      ioe.printStackTrace();
      // On a read failure the process ends here, so callers only ever receive a line or null.
      shutdownAndExit(1);
      return null;  // NEVER REACHED, just for compiler

    }
    
  }
  
  /** Parse command line arguments */
  public void processArgs(String[] args) {

    // Default configuration directory relatively to the shell script executing the tool, used if -d is not specified
    String configDir = "../../www/docs/";
    // An empty value means -l was not given, and the bundles loaded by the constructor are kept.
    String localeToLoad = "";
    AccessController accessCtrl = null;
    ContextStorage contextStorage = null;
    
    // With no arguments at all, only the usage text is printed, followed by exit code 1.
    if (args.length < 1) {
    
      exitWithMessage(1, ResourceBundle.getMessage("Account.Usage"));

    }

    // First pass, search for -d and -l so that to load the config then messages
    for (int i = 0; i < args.length; i++) {
    
      // The first pass handles only -d and -l, and steps over their values with i++; every other
      // token is ignored until the second pass. For example, "-list -d /cfg" sets configDir to
      // "/cfg".
      if (args[i].equals("-d")) {

        // A trailing -d with no value prints the missing-argument message and then exits with the
        // usage text.
        if (i + 1 < args.length) {
        
          configDir = args[i + 1];
          i++;

        } else {

          Object[] args1 = {"-d"};
          System.err
              .println(
                ResourceBundle
                  .getCompoundMessage(
                    "Account.MissingArgument",
                    args1
                  )
              );
          exitWithMessage(1, ResourceBundle.getMessage("Account.Usage"));
          
        }

      } else if (args[i].equals("-l")) {
      
        if (i + 1 < args.length) {
          localeToLoad = args[i + 1];
          i++;
        } else {

          Object[] args1 = {"-l"};
          System.err
              .println(
                ResourceBundle
                  .getCompoundMessage(
                    "Account.MissingArgument",
                    args1
                  )
              );
          exitWithMessage(1, ResourceBundle.getMessage("Account.Usage"));
          
        }

      } 

    } // End for
    
    // Bundles are reloaded before hasAccountOption, so the localized option words it compares
    // against come from the requested language.
    if (!localeToLoad.equals("")) {
    
      loadMessages(localeToLoad, configDir);

    }

    // At least one command option must be present; an invocation with only -d or -l ends here with
    // the usage text.
    if (!hasAccountOption(args)) {
    
      exitWithMessage(1, ResourceBundle.getMessage("Account.Usage"));

    }

    try {
    
      // Configuration is read from configDir, logging is forced to the screen before the log
      // object is built, and the UserManager is then created. Its access controller and context
      // storage are passed to every command below. Any exception here exits with code 1; the
      // generic catch also prints the stack trace.
      new ServerConfig(configDir, false, true);
      TrimmerLog.forceLoggingToScreen();
      new TrimmerLog();

      userManager = new UserManager(false);
      accessCtrl = userManager.getAccessController();
      contextStorage = userManager.getContextStorage();
      
    } catch (ConfigException e) {
      exitWithError(1, ResourceBundle.getMessage("Account.InternalError"), e);
    } catch (PermissionException e) {
      exitWithError(1, ResourceBundle.getMessage("Account.InternalError"), e);
    } catch (AccountException e) {
      exitWithError(1, ResourceBundle.getMessage("Account.InternalError"), e);
    } catch (Exception e) {
      e.printStackTrace();
      exitWithError(1, ResourceBundle.getMessage("Account.InternalError"), e);
    }

    // Now process commands in sequence
    for (int i = 0; i < args.length; i++) { // For each user provided arguments
        
      if (
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.CreateOption"))) ||
        (args[i].equalsIgnoreCase("-create"))
      ) {
    
        // -create consumes the next token as the name, then consumes one more token only if it
        // equals the shared keyword (localized or English). For example, "-create bob shared
        // -list" creates shared account bob and then lists.
        if (i + 1 < args.length) {

          i++;
          String accountName = args[i];
          boolean shared = false;
          
          if (i+1 < args.length) {
            String nextIs = args[i+1]; 
            shared =    
              nextIs.equalsIgnoreCase(
                ResourceBundle.getMessage("Account.CreateOption.Shared")
              ) ||
              nextIs.equalsIgnoreCase("shared"); 
            if (shared) {
              i++;
            }
          }
          
          // The account is created as not shared unless the shared keyword was found.
          createAccount(accessCtrl, contextStorage, accountName, shared);
        } else {
          
          Object[] args1 = {ResourceBundle.getMessage("Account.CreateOption")};
          System.err.println(
            ResourceBundle.getCompoundMessage("Account.MissingArgument", args1)
          );
          exitWithMessage(1, ResourceBundle.getMessage("Account.Usage"));
          
        }
    
      } else if (
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.ChangePasswordOption"))) || 
        (args[i].equalsIgnoreCase("-chgPwd"))
      ) {

        // -chgPwd consumes exactly one value, which may be a name or a numeric identifier;
        // changePassword resolves it.
        if (i + 1 < args.length) {

          String accountName = args[i + 1];
          changePassword(accessCtrl, contextStorage, accountName);
          i++;
          
        } else {
          
          Object[] args1 = {ResourceBundle.getMessage("Account.ChangePasswordOption")};
          System.err.println(
            ResourceBundle.getCompoundMessage("Account.MissingArgument", args1)
          );
          
          exitWithMessage(1, ResourceBundle.getMessage("Account.Usage"));
            
        }

      } else if (
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.ListOption"))) ||           
        (args[i].equalsIgnoreCase("-list"))                   
      ) {
        
        // -locks is optional after -list and is consumed only when present. listLocks is never
        // reset, so once set it also applies to any later -list in the same run.
        if (i + 1 < args.length) {
          
          // See if next param is -locks
          if (
            (
              args[i+1].equalsIgnoreCase(
                ResourceBundle.getMessage("Account.ListLocksOptions")
              )
            ) ||
            (
              args[i+1].equalsIgnoreCase("-locks")
            )
          ) {
              
            listLocks = true;
            i++;
            
          }          

        }

        listAccounts(accessCtrl, contextStorage);

      } else if (
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.DeleteOption"))) ||
        (args[i].equalsIgnoreCase("-delete"))                    
      ) {

        if (i + 1 < args.length) {
          deleteAccount(accessCtrl, contextStorage, args[i + 1]);
          i++;
        } else {

          Object[] args1 = {ResourceBundle.getMessage("Account.DeleteOption")};
          System.err.println(
            ResourceBundle.getCompoundMessage("Account.MissingArgument", args1)
          );
          
          exitWithMessage(1, ResourceBundle.getMessage("Account.Usage"));
            
        }

      } else if (
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.InitOption"))) ||           
        (args[i].equalsIgnoreCase("-initialize"))           
      ) {

        // -initialize and -upgrade take no value and consume no extra token.
        initializeDatabase();
        
      } else if (
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.ConvertOption"))) ||           
        (args[i].equalsIgnoreCase("-upgrade"))           
      ) {

        convertAccounts(accessCtrl, contextStorage); 

      } else if (
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.MigrateOption"))) ||
        (args[i].equalsIgnoreCase("-migrate"))
      ) {
        
        // -migrate needs both a source and a destination. The test i + 2 < args.length ensures
        // both exist; with "-migrate a b", i is 0 and 2 < 3 passes.
        if (i + 2 < args.length) {
        
          i++;
          String srcDb = args[i];
          i++;
          String destDb = args[i];        
          
          migrateAccounts(accessCtrl, contextStorage, srcDb, destDb);
          
        } else {
        
          Object[] args1 = {ResourceBundle.getMessage("Account.MigrateOption")};
          System.err.println(
            ResourceBundle.getCompoundMessage("Account.MissingArgument", args1)
          );
          
          exitWithMessage(1, ResourceBundle.getMessage("Account.Usage"));
            
        }
        
      } else if (args[i].equals("-d")) {
    
        // The values of -d and -l were already used in the first pass; they are only skipped here
        // so they are not taken for unknown options.
        i++;

      } else if (args[i].equals("-l")) {
          
        i++;  
          
      } else {
        
        // Any other token ends the run with the usage text, even if earlier commands have already
        // completed.
        exitWithMessage(1, ResourceBundle.getMessage("Account.Usage"));
        
      }
        
    } // End for each user provided arguments

    // This point is reached only when every command returned normally; main then exits with code
    // 0.
    UserManagerFactory.shutdown();
    
  }
  
  /** Returns true if any of the arguments match an account related option */
  private boolean hasAccountOption(String[] args) {
    
    // Scans until the first token matches any command option, in either its localized or its
    // English form, so the cost stops at the first hit.
    boolean b = false;
    int i = 0;
    
    while (!b && i < args.length) {
    
      if (
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.CreateOption"))) ||
        (args[i].equalsIgnoreCase("-create")) ||
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.ListOption"))) || 
        (args[i].equalsIgnoreCase("-list")) ||
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.DeleteOption"))) ||
        (args[i].equalsIgnoreCase("-delete")) ||
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.ChangePasswordOption"))) ||
        (args[i].equalsIgnoreCase("-chgPwd")) ||
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.InitOption"))) ||
        (args[i].equalsIgnoreCase("-initialize")) ||
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.ConvertOption")))||
        (args[i].equalsIgnoreCase("-upgrade")) ||
        (args[i].equalsIgnoreCase(ResourceBundle.getMessage("Account.MigrateOption"))) ||
        (args[i].equalsIgnoreCase("-migrate"))                  
      ) {
        
        b = true;
        
      }

      i++;

    }

    return b;

  }
  
  private void initializeDatabase() {
    // The user must answer with the localized yes label. Any other answer exits with code 1, which
    // also cancels the commands that follow.
    System.out.println(ResourceBundle.getMessage("Account.ConfirmInitMsg"));

    if (!confirmAction()) {
    
      exitWithMessage(1, ResourceBundle.getMessage("Account.InitCancelledMsg"));

    }

    try {
      // After confirmation the only work done is userManager.stop(); the success messages are
      // printed only if it does not throw. A PermissionException is reported with the
      // licence-limit text plus its reason.
      userManager.stop();

      System.out.println(ResourceBundle.getMessage("Account.InitSuccessMsg"));
      System.out.println(ResourceBundle.getMessage("Account.PropertiesUpdatedInServer"));      
    } catch (AccountException e) {
      exitWithMessage(1, ResourceBundle.getMessage("Account.InitErrorMsg") + e.getMessage());
    } catch (PermissionException e) {
      exitWithMessage(1, ResourceBundle.getMessage("Account.LicenceLimitReached") + e.getReasonMessage());
    }
  }


  /** List all accounts using account API */
  private void listAccounts(AccessController accessCtrl, ContextStorage contextStorage) {

    // The header is printed once, then one line per account. An invalid entry is printed through
    // toString with a warning and is skipped.
    System.out.println(ResourceBundle.getMessage("Account.ListAccountLabel"));

    Account acct2Print = null;

    Vector accounts = null;
    try {
      // A failure to read the account list ends the process. The return after it only satisfies
      // the compiler, since accounts would otherwise be unassigned.
      accounts = accessCtrl.listAccounts();
    } catch (AccountException e) {
      exitWithError(1, ResourceBundle.getMessage("Account.InternalError"), e);
      return; // NEVER REACHED
    }
    
    Enumeration e = accounts.elements();
    
    while (e.hasMoreElements()) {
      
      acct2Print = (Account) e.nextElement(); 
      
      if (!acct2Print.isValidAccount()) {
        // Invalid entry, the database may be corrupted
        System.out.println("WARNING : " + acct2Print);
        continue;
      }
      
      // The context count stays 0 for shared accounts and when the lookup throws. In that case the
      // error is logged and listing continues with the next account.
      int numberOfContexts = 0;

      try {
        if (!acct2Print.isShared()) {
          numberOfContexts = contextStorage.listAccountQueryIds(acct2Print.getId()).length;
        }
      
      } catch (AccountException ae) {
   
        TrimmerLog.errorMsg(
          "TextAccountEditor: Impossible to list existing account context:" + acct2Print + 
          ".   User database probably corrupted or not in sync with persistent accounts. Caught:" + ae
        );
        
        TrimmerLog.dumpException(ae);
              
      }

      String statusMsg = null;

      // Lock status is looked up only for non-shared accounts and only when -locks was given. A
      // lookup failure ends the whole process.
      if (!acct2Print.isShared() && listLocks) {

        String[] lockReasons = null;
        
        // We are NOT in shared mode
        try {
          AccessController ac = accessCtrl;
          
          if (ac.isLockedAccount(acct2Print)) {
                  
            lockReasons = ac.getLockDescriptions(acct2Print, true);
            if (lockReasons != null) {
              
              String lockInfo = "";
                
              // Lock descriptions are joined with commas and no trailing comma; for example, ["a",
              // "b"] gives "a,b".
              for (int rloop = 0; rloop < lockReasons.length; rloop++) {
                
                lockInfo += lockReasons[rloop];
                
                if (rloop + 1 < lockReasons.length) {
                  
                  lockInfo += ",";
                  
                }
                  
              }
                
              statusMsg = ResourceBundle.getCompoundMessage("Account.LockedStatus", new String[] { lockInfo });
                
            } else {
              
              // The account is reported as locked, but no descriptions were returned.
              statusMsg = ResourceBundle.getMessage("Account.OutdatedLock");
              
            }
              
          }
              
        } catch (AccountException ae) {
          
          exitWithError(1, ResourceBundle.getMessage("Account.InternalError"), ae);
            
        }
              
        // statusMsg is still null only when the account was not locked. Setting it to "" keeps the
        // formatted entry from showing a null status.
        if (statusMsg == null && lockReasons == null) {
          
          statusMsg = "";
          
        }
          
      } else {
        
        statusMsg = "";
          
      }

      // Shared and persistent accounts use different entry formats, but both receive the same
      // three values: localized account text, context count and status.
      Object[] args = { acct2Print.toLocalizedString(), new Integer(numberOfContexts), statusMsg };

      if (!acct2Print.isShared()) {
        
        System.out.println(ResourceBundle.getCompoundMessage("Account.ListPersistentAccountEntry", args));
        
      } else {
        
        System.out.println(ResourceBundle.getCompoundMessage("Account.ListSharedAccountEntry", args));
        
      }

      System.out.flush();
      
    }
    
  }

  /** Create an account with the specified name, prompting for its password. */
  private void createAccount(AccessController accessCtrl, 
                             ContextStorage contextStorage, 
                             String accountName,
                             boolean isShared
  ) {
    
    String password = null;
    Account account = null;
    
    Object[] args = {accountName};    
    // The password is read right after this prompt; the account name is the only message argument.
    System.out.println(ResourceBundle.getCompoundMessage("Account.EnterPasswordMsg1", args));

    password = getPasswordFromStdin();

    try {
    
      // Every AccountException from creation is reported with the existing-name message. A
      // PermissionException is reported with the licence-limit text and its reason.
      account = accessCtrl.createAccount(accountName, password, isShared);
      System.out.println(ResourceBundle.getMessage("Account.CreateSuccessMsg") + account.toLocalizedString());
      System.out.println(ResourceBundle.getMessage("Account.PropertiesUpdatedInServer"));
      
    } catch (AccountException ae) {
      exitWithMessage(1, ResourceBundle.getMessage("Account.ExistingAccountNameErrorMsg"));
    } catch (PermissionException e) {
      exitWithMessage(1, ResourceBundle.getMessage("Account.LicenceLimitReached") + e.getReasonMessage());
    }
    
  }

  /** Change the password for the account which matches either the specified name or identifier. */
  private void changePassword(AccessController accessCtrl, 
                              ContextStorage contextStorage, 
                              String nameOrId
  ) {
    
    // hasM stays true only when the argument parses as an int. Values outside the int range are
    // therefore matched by name only, even though id is a long.
    long id = 0;
    boolean hasM = true;
    
    try {
      id = Integer.parseInt(nameOrId);
    } catch (NumberFormatException nfe) {
      hasM = false;
    }
    
    Enumeration e = null;
    Account acct2Print = null;
    
    Vector accounts = null;
    try {
      accounts = accessCtrl.listAccounts();
    } catch (AccountException ae) {
      exitWithError(1, ResourceBundle.getMessage("Account.InternalError"), ae);
      return; // NEVER REACHED
    }

    Vector matchingAccounts = new Vector();
    String matchingAccountNames = null;

    e = accounts.elements();

    while (e.hasMoreElements()) {
    
      acct2Print = (Account) e.nextElement();
      
      if (!acct2Print.isValidAccount()) {
        // Invalid entry, the database may be corrupted
        System.out.println("Warning: " + acct2Print);
        continue;
      }

      // A numeric argument matches either the account with that id or an account whose name is
      // exactly that text; for example, "42" matches id 42 and also an account named "42". Each
      // match's localized text is collected, one per line, for the ambiguity message.
      if ((hasM && acct2Print.getId() == id) || (acct2Print.getName().equals(nameOrId))) {
        matchingAccounts.addElement(acct2Print);
        if (matchingAccountNames == null) {
          matchingAccountNames = acct2Print.toLocalizedString();
        } else {
          matchingAccountNames += "\n" + acct2Print.toLocalizedString();
        }
      }

    }

    // No match, or more than one, ends the process. The code after this block therefore runs only
    // when exactly one account matched.
    if (matchingAccounts.size() == 0) {
      exitWithMessage(1, ResourceBundle.getMessage("Account.ChangePasswordErrorMsg"));
    } else if (matchingAccounts.size() != 1) {
      exitWithMessage(
        1, 
        ResourceBundle.getCompoundMessage(
          "Account.SameLoginChgPwdMsg", 
          new Object[] {nameOrId, matchingAccountNames}
        )
      );
    }

    acct2Print = (Account) matchingAccounts.firstElement();

    String accountName = acct2Print.getName();
    String newPassword = null;

    Object[] args = {accountName};    
    System.out.println(ResourceBundle.getCompoundMessage("Account.EnterPasswordMsg1", args));

    newPassword = getPasswordFromStdin();

    try {
    
      // The name passed is the account's current name, so only the password changes.
      accessCtrl.modifyAccountProps(acct2Print, accountName, newPassword);
      System.out.println(ResourceBundle.getMessage("Account.ChangePasswordSuccessMsg"));
      System.out.println(ResourceBundle.getMessage("Account.PropertiesUpdatedInServer"));
    } catch (AccountException ae) {
      System.err.println(ResourceBundle.getMessage("Account.ChangePasswordErrorMsg"));
      System.err.println("Caught exception:" + ae);
      ae.printStackTrace();
      shutdownAndExit(1);      
    }
    
  }

  /** Delete the account whose name or identifier matches the specified one. */
  private void deleteAccount(AccessController accessCtrl, 
                             ContextStorage contextStorage, 
                             String deleteError
  ) {
    
    // A numeric argument is used directly as the identifier, with no lookup. A non-numeric one is
    // resolved below to the identifier of the single account with exactly that name.
    long id = 0;
    boolean hasM = true;

    Enumeration e = null;

    try {
      id = Integer.parseInt(deleteError);
    } catch (NumberFormatException nfe) {
      hasM = false;
    }

    if (!hasM) { // The argument is a login name
    
      Account acct2Print = null;
      String accountName = null;

      Vector accounts = null;

      try {
        accounts = accessCtrl.listAccounts();
      } catch (AccountException ae) {
        exitWithError(1, ResourceBundle.getMessage("Account.InternalError"), ae);
        return; // NEVER REACHED
      }

      Vector matchingAccounts = new Vector();
      String matchingAccountNames = null;

      e = accounts.elements();

      while (e.hasMoreElements()) {
      
        acct2Print = (Account) e.nextElement();

        if (!acct2Print.isValidAccount()) {
          // Invalid entry, the database may be corrupted
          System.out.println("Warning: " + acct2Print);
          continue;
        }

        accountName = acct2Print.getName();

        // Names are compared exactly and case-sensitively, and accounts with a null name are
        // skipped.
        if (accountName != null && accountName.equals(deleteError)) {
          matchingAccounts.addElement(acct2Print);
          if (matchingAccountNames == null) {
            matchingAccountNames = acct2Print.toLocalizedString();
          } else {
            matchingAccountNames += "\n" + acct2Print.toLocalizedString();
          }
        }

      }

      // As in changePassword, zero matches or several matches end the process, so the first
      // element is the only one.
      if (matchingAccounts.size() == 0) {
        exitWithMessage(1, ResourceBundle.getMessage("Account.DeleteErrorMsg"));
      } else if (matchingAccounts.size() != 1) {
        exitWithMessage(
          1, 
          ResourceBundle.getCompoundMessage("Account.SameLoginDeleteMsg", 
          new Object[] {deleteError, matchingAccountNames})
        );
      }

      acct2Print = (Account) matchingAccounts.firstElement();
      id = acct2Print.getId();
      
    }

    try {
      accessCtrl.deleteAccount(id);
      // The success message shows the argument as given, whether it was a name or an identifier.
      System.out.println(ResourceBundle.getMessage("Account.DeleteSuccessMsg") + deleteError);
      System.out.println(ResourceBundle.getMessage("Account.PropertiesUpdatedInServer"));
    } catch (AccountException ae) {
      exitWithMessage(1, ResourceBundle.getMessage("Account.DeleteErrorMsg"));
    }
    
  }

  /** Upgrade the account database */
  private void convertAccounts(AccessController accessCtrl, ContextStorage contextStorage ) {
    
    try {
      boolean forceConvertion = false;
      // hasQueryInfoColumn being true means no conversion is needed. The user is asked whether to
      // convert anyway, and answering no returns at once, skipping the second prompt, the listing
      // and the final message.
      DatabaseUpgrader du = new DatabaseUpgrader(System.getProperties());
      if (du.hasQueryInfoColumn()) {
        // No need to convert, ask whether to convert anyway
        System.out.println(ResourceBundle.getMessage("Account.NoConvertNeededMsg"));
        System.out.println(ResourceBundle.getMessage("Account.ConvertAnyway"));
        if (confirmAction()) {
          forceConvertion = true;
        } else {
          return;
        }
      }
      System.out.println(ResourceBundle.getMessage("Account.ConfirmConvertMsg"));

      // Both the forced and the normal path ask this second confirmation. Here a refusal exits the
      // process instead of returning.
      if (!confirmAction()) {
        exitWithMessage(1, ResourceBundle.getMessage("Account.InitCancelledMsg"));
      }

      System.out.println(ResourceBundle.getMessage("Account.ConvertStartMsg"));
      // The listener is attached before upgrade is called, so it is registered for the whole run.
      du.addChangeListener(new TextAcntUpgListener());

      du.upgrade(forceConvertion);
      System.out.println(ResourceBundle.getMessage("Account.ConvertSuccessMsg"));
    } catch (AccountException ae) {
      exitWithMessage(1, ResourceBundle.getMessage("Account.ConvertErrorMsg") + ae);
    }
    // Accounts are listed after a finished upgrade, and also after an upgrade failure that did not
    // exit.
    listAccounts(accessCtrl, contextStorage);    
    System.out.println(ResourceBundle.getMessage("Account.PropertiesUpdatedInServer"));        
  }
  
  /** Copies all data from the specified source database to the specified target database. */
  private void migrateAccounts(AccessController accessCtrl, 
                               ContextStorage contextStorage, 
                               String srcDb, 
                               String destDb
  ) {

    try {
      File sourceFile = new File(srcDb);
      // Both paths must name existing, readable, regular files. Otherwise the matching error
      // message is printed with the path and the process exits.
      if( (!sourceFile.exists()) || (!sourceFile.canRead()) || (!sourceFile.isFile()) ){
        exitWithMessage(1, ResourceBundle.getMessage("Account.MigrateErrorFileMsg")+ srcDb);
      }

      File destinationFile = new File(destDb);
      if( (!destinationFile.exists()) || (!destinationFile.canRead()) || (!destinationFile.isFile()) ){
        exitWithMessage(1, ResourceBundle.getMessage("Account.UpgradeErrorFileMsg")+ destDb);
      }

      // The runner is built from both files before the checks below, but copyData runs only after
      // they pass.
      MigrationRunner mr = new MigrationRunner(sourceFile, destinationFile);

      // The source database must be up to date before migrating
      DatabaseUpgrader du = new DatabaseUpgrader(sourceFile);
      // A source without the query info column is refused with a message, and the method returns
      // rather than exits, so later commands still run.
      if (!du.hasQueryInfoColumn()) {
        System.out.println(ResourceBundle.getMessage("Account.MigrateNotUpToDate"));
        return;
      }

      // When isMigrationNeeded reports false, the user must confirm before copying. A refusal
      // returns without copying anything.
      if (!mr.isMigrationNeeded()) {
        System.out.println(ResourceBundle.getMessage("Account.TargetNotEmpty"));
        System.out.println(ResourceBundle.getMessage("Account.MigrateAnyway"));

        if (!confirmAction()) {
          return;
        }
      }

      System.out.println(ResourceBundle.getMessage("Account.MigrateStartMsg"));
      mr.addChangeListener(new TextAcntMigrateListener());
      mr.copyData();
      System.out.println(ResourceBundle.getMessage("Account.MigrateConvertSuccessMsg"));

    } catch (java.io.IOException ioe) {
      exitWithMessage(1, ResourceBundle.getMessage("Account.MigrateErrorMsg") + ioe);
    } catch (AccountException ae) {
      ae.printStackTrace();
      exitWithMessage(1, ResourceBundle.getMessage("Account.MigrateErrorMsg") + ae);
    }
    
  }
  
  /** Try to load the desired locale. Revert to the default one on failure. */
  private void loadMessages(String localeName, String configDir) {
    
    // The bundles are re-initialized from the configuration directory and first loaded in the
    // language of the locale field. If that fails, the locale field falls back to
    // DEFAULT_LOCALE_OBJ and its bundle is loaded instead.
    try {
    
      ResourceBundle.init(new ServerResourceManagerImpl(configDir));
      ResourceBundle.loadBundle(locale.getLanguage());
      
    } catch (ConfigException e) {   
    
      System.out.println("Warning: could not load message file in default language:" + locale.getDisplayName() + " Using US english instead.\n");
      try {

        locale = ResourceBundle.DEFAULT_LOCALE_OBJ; 
        ResourceBundle.loadBundle(locale.getLanguage());

      } catch (ConfigException e1) {
      
        e.printStackTrace();
        exitWithMessage(1, "TextAccountEditor has FAILED to init and load Server Bundles (Properties files). Maybe some English properties files do not exist. Please contact your Administrator.\nCaught:" + e1);

      }
      
    }
    
    // The requested language is loaded only if it differs from the bundle already active. For
    // example, "-l fr" with an English default loads English first, then French; if the French
    // files fail, a warning is printed and English is loaded again.
    if (!(ResourceBundle.getLocale().equals(localeName))){
      
      try {
        ResourceBundle.loadBundle(localeName);
      } catch (ConfigException e) {
        
        // When the language that failed is "en" itself, no fallback remains, so the process exits.
        if (localeName.equals("en")){
          
          System.out.println("TextAccountEditor has FAILED to init and load Server Bundles (Properties files). Maybe some property files of the language: " + localeName + " are missing. Please contact your Administrator." + "\nCaught:" + e);
          
          exitWithMessage(1, "Impossible to load any message file. User feedback can not be provided");
          
        } else {
          
          System.out.println("WARNING: TextAccountEditor has FAILED to init and load Server Bundles (Properties files). Maybe some property files of the language: " + localeName + " are missing. We are using US english instead.");
          
          try {

            ResourceBundle.loadBundle("en");
          
          } catch (ConfigException e1) {

            System.out.println("TextAccountEditor has FAILED to init and load Server Bundles (Properties files). Maybe some ENGLISH property files are missing. Please contact your Administrator.\nCaught:" + e1);
            
            exitWithMessage(1, "Impossible to load any message file. User feedback can not be provided");    
            
          }
          
        }
        
      }
      
    }
    
  }
  
  // Reads a confirmation answer from the console
  private boolean confirmAction() {
    
    BufferedReader br = null;
    String answer;

    try {
    
      br = new BufferedReader(new InputStreamReader(System.in));
      // The answer and the yes label are both lower-cased before comparing, so the match ignores
      // case. Any other text, including an empty line, counts as no.
      answer = br.readLine().toLowerCase();

      return answer.equals(ResourceBundle.getMessage("Account.ConfirmYesLabel").toLowerCase());
      
    } catch (IOException ioe) {
    
      System.err.println(ResourceBundle.getMessage("Account.InputErrorMsg"));
      System.err.println("Caught exception:" + ioe);
      ioe.printStackTrace();
      shutdownAndExit(1);
      return false;  // NEVER REACHED, just for compiler
      
    }
    
  }
  
  private void exitWithError(int errorCode, String errorMsg, Exception ex) {
    // The exception's localized message is appended directly to the given text after a blank line;
    // the callers' texts carry their own separator, if any.
    System.err.println("\n" + errorMsg + ex.getLocalizedMessage());
    shutdownAndExit(errorCode);
  }
  
  private void exitWithMessage(int errorCode, String errorMsg) { 
    System.err.println(errorMsg);
    shutdownAndExit(errorCode);
  }
  
  /**
   * Used by every error path. It shuts down the user manager only if it was built, waits five
   * seconds, ignoring any interruption, and then ends the process with the given code.
   */
  private void shutdownAndExit(int errorCode){
    if (userManager != null){
      userManager.shutdown();
    }
    try {
      Thread.sleep(5000);
    } catch (Exception ex){}
    System.exit(errorCode);
  }
  
  /** Sets up the environment and instanciates a TextAccountEditor. */
  public static void main (String[] args) {
    
    // On Windows the console is patched to code page Cp850 before the editor is built, so every
    // message, including the constructor's, goes through the patched console.
    if (GlobalConfig.isRunningOnNT()) { // Windows
    
      BinaryPrintStream.patchConsole("Cp850");
      
    }
    
    (new TextAccountEditor()).processArgs(args);
    
    // Reached only when processArgs returns normally; every error path has already exited with
    // code 1.
    System.exit(0);
    
  }
  
}

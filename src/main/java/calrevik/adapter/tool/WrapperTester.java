/*
 * Runs one backend wrapper outside the server through a WrapperRunner, checks what it returns, and
 * exits with status 1 for each failure it detects. main loads the English resource bundle,
 * parseArguments fills the option fields and rejects bad combinations, createRunner builds the
 * runner, and runTest initializes it for the backend and home path before driving runIterations.
 * Each iteration picks a search mode in runSearch (local sample file, sample fetch, or remote or
 * archive search) and stores the hits in the shared results vector. EmbeddedUtil then reads that
 * vector to collect tokens and embedded objects. The report methods print counts and timings, and
 * end the process when the outcome contradicts the -empty or -emptyToken expectation.
 */
package calrevik.adapter.tool;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import calrevik.adapter.serverapi.Allocator;
import calrevik.adapter.serverapi.WrapperAction;
import calrevik.data.Attribute;
import calrevik.data.BackendInfo;
import calrevik.data.DataConstants;
import calrevik.data.Result;
import calrevik.util.BinaryPrintStream;
import calrevik.util.ConfigException;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;

/**
 * Outils pour tester en mode stand-alone une application encapsulée dans un wrappeur.
 *
 */
public class WrapperTester {
  
        static public Allocator walloc_ = null;
        /**
         * Fully-qualified backend name from -n. parseArguments stops with the usage text when it
         * is missing, and every report line starts with it.
         */
        private String backend = null;
        /**
         * Root directory of the configuration files, passed to runner.init. It stays "." unless -p
         * is given.
         */
        private String                     	 homePath =".";
        /**
         * Mode flags set by parseArguments. local and fetch work on one sample file named by -f,
         * localArchive and fetchArchive on an archive of samples. The checks after parsing reject
         * most combinations of them.
         */
        private boolean                    	 local = false;
        private boolean                    	 localArchive = false;
        private boolean                		 fetch=false;
	private boolean				 fetchArchive=false;
        /**
         * These two flags turn on the token phase and the embedded-object phase that run once at
         * the end of runIterations.
         */
        private boolean                		 tokenArchive=false;
        private boolean                		 embeddedArchive=false;
        private boolean				 export=false;
        /**
         * When true, the report methods leave out elapsed time and memory, and searchRemote skips
         * its progress message.
         */
        private boolean				 silent=true;
        /**
         * Forwarded to runner.setSilent in createRunner.
         */
        private boolean				 log=false;
        /**
         * Expectations for the outcome: empty means no search result is expected, and emptyToken
         * means no token or embedded document is expected. A mismatch ends the process with status
         * 1.
         */
        private boolean				 empty=false;
        private boolean				 emptyToken=false;
	/**
	 * Makes printBackendInfo print the backend's capabilities, and also releases the remote mode
	 * from its query requirement.
	 */
	private boolean				 valid=false;
        /**
         * Set by -loadingtrace or -trace. It is given to the runner at creation and again after
         * init.
         */
        protected boolean loadTrace_ = false;
        private boolean				 recovery=false;
        private String				 fileName=null;
        /**
         * Zip archive of tokens. Whether it is null decides which branch printObjectReport takes.
         */
        private String				 zipName=null;
        private String				 dirName=null;
        /**
         * Token attribute name taken from the -tokenArchive value, used when collecting tokens and
         * embedded objects.
         */
        private String				 tokenName=null;
	private String				 pattern=null;
	private String				 attribute=null;
        /**
         * Query in the "{attribute,operator,'value'}" form. It comes from -s, or runTest builds it
         * from -a and -q.
         */
        private String                           queryString=null;
        private String                           login=null;
        private String                           password=null;
        /**
         * Number of times the search sequence repeats. The -iterate check keeps it at 1 or more.
         */
        private int                              iterations=1;
        // -1 : pas d'arrêt forcé du wrapper
        private long                             stopAfter=-1;
        /**
         * Query language for translation. It stays null, and is still passed to the runner, when
         * -CLIRSourceLanguage is absent.
         */
        private String                           sourceLanguage = null;
        /**
         * Hits of the latest search. It is reset at the start of each iteration, replaced by
         * runner.getLastSearchResults, and then read by the reports, by export and by
         * EmbeddedUtil.
         */
        private Vector					results=null;
        /**
         * Number of non-matching results the runner discarded. It is reset each iteration and read
         * after local and remote searches.
         */
        private int					drops=0;
        /**
         * These counts are copied from EmbeddedUtil after each embedded phase, and their
         * difference is reported as failed objects.
         */
        private int	    				nbObjects=0;
        private int	    				nbTokens=0;
        private WrapperAction action = null;
        /**
         * Created by createRunner. It must exist before runTest, which calls it right away.
         */
        private WrapperRunner runner;
        public WrapperAction getAction() { return action; }
	/**
	 * Création et initialisation du testeur.
	 *
	 * @exception Exception
	 */	
	public WrapperTester() throws Exception{
		// Both counters start at zero until an embedded phase copies real counts into them.
		nbObjects=0;
		nbTokens=0;
        }

	/**
	 * Afficher les explications, en cas de problême.
	 */
	private void printUsage() {
	    // Writes the option summary to standard error. It does not exit; its callers do.
	    System.err.println("usage: WrapperTester -n <backend> [-a <attribute> -q <pattern>] [-s <query string>] [-login <backendLogin> <backendPassword>] [-p <home path>] [-silent] [-empty] [-loadingtrace] [-recovery] [-CLIRSourceLanguage <sourceLanguage>]");
	    System.err.println("	-n <backend>	the fully-qualified name of the backend,\n			e.g., general/AltaVista");
	    System.err.println("	-a <attribute>	the attribute to search against,\n			e.g., title, body, \"full-text\"");
	    System.err.println("	-q <pattern>	a boolean expression the search attribute\n			should match e.g., \"knowledge and sharing\"");
	    System.err.println("	-s <query string> a complex search expression combining multiple\n			attributes e.g., \"{title,contains,'billy'}\n			{keyword,equals,'novel'}{date,after,'1997-07-20'}\n			{price,<,'29'}\"");
	    System.err.println("	-login <backendLogin> <backendPassword>	name and password to use\n			during logon step (simulate search with access control)");
        System.err.println("	-valid		Validate the property for the client side.");
        System.err.println("	-loadingtrace	Show all the properties find in the configuration file of your backend.");
        System.err.println("	-recovery	Allow the JWrap grammar to repair themselves (recovery).");
	    System.err.println("	-CLIRSourceLanguage <sourceLanguage>	Enable the query translation in the backend language. <sourceLanguage> must specify the language of the query.");
	    System.err.println("\nAdditionnal options for developers of wrappers");
        System.err.println("[-p <home path>] [[-local/-localArchive/-fetch/-fetchArchive] -f <filename>] [-tokenArchive <token> -z <zipname>] [-embeddedArchive -z <zipname> -d <dirname>] [-silent] [-empty] [-log]");
        System.err.println("	-p <home path>	root directory containing the configuration files,\n			e.g., C:\\askOnce\\www\\docs");
        System.err.println("	-local		test the first-level of the results using\n			a sample HTML file available locally");
        System.err.println("	-fetch		collect a sample HTML file\n			(to be used with option -local)");
	System.err.println("	-localArchive	test the results recovering using a set of sample HTML\n			files organized by level");
	System.err.println("	-fetchArchive	collect a set of sample HTML files (to be used\n			with -localArchive) and organized them by level");
        System.err.println("	-f <filename>	name of the file used to load from or to store to\n			the results of a search, e.g., test/knowledge.html\n			(option -local), test/sharing.zip (option -localArchive)");
	System.err.println("	-silent		do no print performance information.");
	System.err.println("	-log		print the message from the log files direclty in the console.");
	System.err.println("	-empty		no results are expected from this test search.");
	System.err.println("	-loadingtrace	print loading information of bundles and backends");
	System.err.println("	-tokenArchive <token> -z <zipname>	collect a set of sample token files (to be used\n			with -embeddedArchive) and organized them by result\n			number.");
	System.err.println("	-embeddedArchive -z <zipname> -d <dirname>	test the wrapper using a set of sample\n			embedded tokens organized by result number.\n			e.g., <zipname>=test/tokens1.zip");
	System.err.println("	-z <zipname> name of the zip archive file used to load from\n			or to store the embedded tokens,\n			e.g., test/tokens1.zip (options -tokenArchive,\n			-embeddedArchive)");
	System.err.println("	-d <dirname>	name of the file used to store to\n			the embedded objects,\n			e.g., test/embeddedobject (option -embeddedArchive)");
	System.err.println("	-emptyToken	no tokens are expected from this test embedded object\n			recovering.");
	System.err.println("	-iterate <number>	execute multiple time the search sequence\n			allow to see cleanUp is well performed.");
        System.err.println("	-stopAfter <number>	stop the current executed wrapper after \n			<number>ms allow to test if the wrapper really stop");
    }
	
	/**
	 * Méthode utilitaire pour afficher un message d'erreur et exit avec un code d'erreur 1.
	 *
	 * @param errorMessage
	 */
	 private void exitWithError(String errorMessage) {
		// Ends the JVM with status 1, so a parseArguments branch that calls it never continues.
		// These errors show the message without the usage text.
		System.err.println(errorMessage);
		System.exit(1);
	}
	
	/**
	 * Méthode utilitaire affichant les options possibles, un message d'erreur et exit.
	 *
	 * @param errorReason
	 */
	 private void printUsageWithDescription(String errorReason) {
		// Because this ends with exit status 1, only the first failed check in parseArguments is
		// ever reported.
		printUsage();
		System.err.println("####################DESCRIPTION##############");
		System.err.println(errorReason);
		System.err.println("#############################################");
		System.exit(1);
	}

	/**
	 * Analyse les arguments de la ligne de commande et renseigne les options du testeur.
	 * Pour rappel, les options sont de la forme -n par exemple,
	 * les parametres (valeurs des options) pouvant etre n'importe quoi sauf un nom d'option.
	 *
	 * @param argv
	 */
	
	 private void parseArguments(String[] argv) {
	    // Every option name the parser knows. An option's value is refused when it is itself one
	    // of these names; for example "-n -f" fails because "-f" is listed.
	    Vector argNames = new Vector();
            argNames.addElement("-n");
            argNames.addElement("-f");
            argNames.addElement("-z");
            argNames.addElement("-d");
            argNames.addElement("-s");
            argNames.addElement("-a");
            argNames.addElement("-q");
	    argNames.addElement("-l");
	    argNames.addElement("-p");
	    argNames.addElement("-local");
	    argNames.addElement("-localArchive");
            argNames.addElement("-fetch");
            argNames.addElement("-export");
            argNames.addElement("-silent");
	    argNames.addElement("-log");
	    argNames.addElement("-fetchArchive");
	    argNames.addElement("-empty");
            argNames.addElement("-login");
            argNames.addElement("-loadingtrace");
            argNames.addElement("-tokenArchive");
            argNames.addElement("-embeddedArchive");
	    argNames.addElement("-iterate");	    
	    argNames.addElement("-emptyToken");
            argNames.addElement("-stopAfter");
	    argNames.addElement("-CLIRSourceLanguage");
	    argNames.addElement("-valid");
	    // An option that takes a value pre-increments i when it reads it, so the loop skips past
	    // the value. Any argument that matches no option ends the run with the usage text.
	    for (int i = 0; i < argv.length; i++) {
			if ( argv[i].equals("-valid") ) {
				valid = true;
			}
			else
			if ( argv[i].equals("-n") ) {
				// The value must exist and must not be an option name. With argv = {"-n"}, i + 1 =
				// 1 is not below length 1, so the run stops with an error.
				if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
		 			backend = argv[++i];
				else
		 			exitWithError("-n option requires wrapper name to be given.");
			} 
			else
			if ( argv[i].equals("-f") ) {
				if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
					fileName = argv[++i];
				else
					exitWithError("-f option requires filename to be given.");
			}
	       		else
		       	if ( argv[i].equals("-z") ) {
				if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
					zipName = argv[++i];
				else
					exitWithError("-z option requires a zip filename to be given.");
			}
			else
		       	if ( argv[i].equals("-d") ) {
				if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
					dirName = argv[++i];
				else
					exitWithError("-d option requires directory filename to be given.");
			}
			else
	       		if ( argv[i].equals("-s") ) {
		 		if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
					queryString = argv[++i];
				else
					exitWithError("-s option requires query string to be given.");
		 	}
			else
		       	if ( argv[i].equals("-a") ) {
		 		if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
					attribute = argv[++i];
				else
					exitWithError("-a option requires attribute to be given.");
			}
			else
		       	if ( argv[i].equals("-q") ) {
		 		if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
					pattern = argv[++i];
				else
					exitWithError("-q option requires pattern to be given.");
			}
	       		else
		       	if ( argv[i].equals("-l") ) {
					// The old -l option is refused outright instead of being ignored.
					exitWithError("-l option is no longer supported. Please use option fetchArchive and localArchive instead.");
			}
	       		else
		       	if ( argv[i].equals("-p") ) {
		 		if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
					homePath = argv[++i];
				else
					exitWithError("-p option requires path to be given.");
	       		}
	       		else
	       		if ( argv[i].equals("-local") ) {
		 		local = true;
	       		}
	       		else
	       		if ( argv[i].equals("-localArchive") ) {
		 		localArchive = true;
	       		}
	       		else
                    if ( argv[i].equals("-fetch") ) {
		 		fetch=true;
	       		}
	       		else
                    if ( argv[i].equals("-export") ) {
		 		export=true;
	       		}
	       		else
	       		if ( argv[i].equals("-silent") ) {
		 		silent=true;
	       		}
	       		else
	       		if ( argv[i].equals("-log") ) {
		 		log=true;
	       		}
	       		else
	       		if ( argv[i].equals("-fetchArchive") ) {
					fetchArchive=true;
	       		}
	       		else
	       		if ( argv[i].equals("-empty") ) {
					empty=true;
	       		}
			else
	       		if ( argv[i].equals("-emptyToken") ) {
					emptyToken=true;
	       		}
	       		else
                        if ( argv[i].equals("-stopAfter") ) {
					// The number is parsed before i moves, so the error message can still quote
					// the raw text. "-stopAfter 500" sets 500 and skips the value. "-stopAfter 0"
					// parses, moves i onto "0", and then fails the check for a positive value.
					if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1])) {
		 				try {
                            stopAfter = Long.parseLong(argv[i + 1]);
                            i++;
		  		}
		  		catch(NumberFormatException e) {
                            exitWithError("-stopAfter <number> option requires a number with the time before stop the wrapper. Your paramter <" + argv[i + 1] + "> is not a number.");
		  		}
                        if (stopAfter <=0) exitWithError("-stopAfter <number> option requires a number with the time before stop the wrapper. Your paramter <" + argv[i] + "> is not a valid number.");
                    }
                }
	       		else
	       		if ( argv[i].equals("-iterate") ) {
		 		if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1])) {
		 			try {
		  				// "-iterate 3" sets three iterations. "-iterate -2" is accepted as a value
		  				// because "-2" is not an option name, parses to -2, and is then refused by
		  				// the check for a positive value.
		  				iterations = Integer.parseInt(argv[i + 1]);
		  				i++;
		  			}
		  			catch(NumberFormatException e) {
		  				exitWithError("-iterate <number> option requires a number of time to iterate search. Your paramter <" + argv[i + 1] + "> is not a number.");
		  			}
                                        if (iterations <=0)    exitWithError("-iterate <number> option requires a number of time to iterate search. Your paramter <" + argv[i] + "> is not a valid number.");	
		  		}
		  		else
		  			exitWithError("-iterate <number> option requires a number of time to iterate search.");
		  	}
                        else
                        if ( argv[i].equals("-login") ) {
		       	     	// Two values must follow, and neither may be an option name. For
		       	     	// {"-login","u","p"} at i = 0, 2 < 3 holds, and i ends on "p".
		       	     	if ( (i + 2 < argv.length) && !argNames.contains(argv[i + 1]) && !argNames.contains(argv[i + 2]) ) {
				   login = argv[++i];
		  	  	   password = argv[++i];
		  	    	}
		    		else
		            	  exitWithError("-login option requires login name and password values to be defined.");
			}
                        else
	       		if ( argv[i].equals("-loadingtrace") ) {
	       			loadTrace_=true;
	       		}
	       		else if ( argv[i].equals("-trace") ) {
		       		loadTrace_=true;
		       	}
				else
	       		if ( argv[i].equals("-recovery") ) {
		 		recovery=true;
		 	}
	       		else
			if ( argv[i].equals("-tokenArchive") ) {
				// The flag is set before the value check, but a missing value ends the process
				// anyway.
				tokenArchive=true;
				if (  (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
					tokenName = argv[++i];
				else
					exitWithError("-tokenArchive option requires token attribute name.");
			}
			else
                        if ( argv[i].equals("-embeddedArchive") ) {
				embeddedArchive=true;
		        }
                        else
			if ( argv[i].equals("-CLIRSourceLanguage") ) {
				if ( (i + 1 < argv.length) && !argNames.contains(argv[i + 1]))
		 			sourceLanguage = argv[++i];
				else
		 			exitWithError("-CLIRSourceLanguage option requires source language to be given.");
			} 
			else {
				printUsageWithDescription("The option " + argv[i] + " have no sense in your command.");
		    	}
	    }
	    
		// The checks below run in order, and each one exits, so the user sees only the first rule
		// that was broken.
		if (backend == null) {
			printUsageWithDescription("-n option is mandatory");
		}
		
                // -s cannot be combined with -a or -q, even when only one of -a and -q is present.
                if (queryString!=null && (attribute!=null || pattern!=null))
		{
			printUsageWithDescription("Only one mode of query can be used, choose between: [-a <attribute> -q <pattern>] and [-s <query string>]");
		}
            	// A query counts as given only with -s, or with both -a and -q. For example,
            	// -local -f x -a title without -q is refused here.
            	if ((local || localArchive || fetch || fetchArchive || tokenArchive) &&
            	 	(queryString==null &&(attribute==null || pattern==null)))
		{
			printUsageWithDescription("local, localArchive, fetch, fetchArchive and tokenArchive options requires you specify a query.");
		}
            	// Remote mode means none of the mode flags is set. -embeddedArchive or -valid
            	// removes the need for a query.
            	if ((!local && !localArchive && !fetch && !fetchArchive && !tokenArchive && !embeddedArchive && !valid) &&
            		(queryString==null &&(attribute==null || pattern==null)))
            	{
		     	printUsageWithDescription("remote mode requires you specify a query.");
            	}
            	// These rules keep at most one of local, fetch, localArchive and fetchArchive, and
            	// keep fetch away from both embedded modes.
            	if ((local || localArchive) && (fetch || fetchArchive))
            	{
		    	printUsageWithDescription("local and fetch options are incompatible");
            	}
            	if ((local || fetch) && (localArchive || fetchArchive))
            	{
		    	printUsageWithDescription("Only one option of: [local_ fetch_ localArchive_ fetchArchive_] can be used");
            	}
	    	if (local && fetch)
            	{
		    	printUsageWithDescription("Only one option of: [local_ fetch_] can be used");
            	}
	    	if (localArchive && fetchArchive)
            	{
		    	printUsageWithDescription("Only one option of: [localArchive_ fetchArchive_] can be used");
            	}
	    	if (fetch && tokenArchive)
            	{
		    	printUsageWithDescription("fetch and tokenArchive options are incompatible");
            	}
	    	if (fetch && embeddedArchive)
            	{
		    	printUsageWithDescription("fetch and embeddedArchive options are incompatible");
            	}
            	// Every sample mode needs -f to know which file to read or write.
            	if(local && fileName==null)
            	{
		    	printUsageWithDescription("-local option requires [-f filename] to be given");
            	}
            	if (fetch && fileName==null)
            	{
		    	printUsageWithDescription("-fetch option requires [-f filename] to be given");
            	}   
            	if (fetchArchive && fileName==null)
            	{
		    	printUsageWithDescription("-fetchArchive option requires [-f filename] to be given");
            	}
            	if (localArchive && fileName==null)
            	{
		    	printUsageWithDescription("-localArchive option requires [-f filename] to be given");
            	}
            	if (tokenArchive&& zipName==null)
            	{
		    	printUsageWithDescription("-tokenArchive option requires [-z filename] to be given");
            	}
            	// This passes when either -d or -z is given.
            	if (embeddedArchive&& (dirName==null && zipName==null))
            	{
		    	printUsageWithDescription("-embeddedArchive option requires [-d <dirfilename>] and [-z filename] to be given");
            	}
	}

        /**
         * Instanciation de l'accès aux serveurs.
         */
        private void createRunner(){
		// If the runner cannot be built, the backend name, the stack trace and the usage text are
		// printed, and the process exits with status 1.
		try {
                    runner=new WrapperRunner();
	    	    runner.setSilent(log);
                    runner.setLoadTrace(loadTrace_);
		} 
		catch (Exception e) 
		{
		    System.out.println("\n-------------------------------------------------------");
		    System.out.println(backend+": "+e.getMessage());
		    System.out.println("-------------------------------------------------------\n");
		    System.out.flush();
	            e.printStackTrace();
	    	    printUsage();
		    System.exit(1);
		}
        }

        /**
         * Lancement du test.
         */        
        private void runTest(){
            // Backend information is printed before anything else; printBackendInfo ends the
            // process if it cannot obtain it.
            printBackendInfo();
            // With -a title -q knowledge, the query becomes {title,CONTAINS,'knowledge'}, so later
            // steps only need to test queryString.
            if (attribute!=null && pattern!=null)
                 queryString="{"+attribute+","+"CONTAINS"+",'"+pattern+"'}";
            
            // Login and password are passed even when -login was absent, in which case both are
            // null.
            runner.setLoginAndPwd( login, password );
            runner.setCLIRSourceLanguage(sourceLanguage);
            if (stopAfter!=-1)
                runner.setTimeBeforeStop(stopAfter);
            runner.setRecovery(recovery); 
            try{
                // init must come before any search. The trace setting is applied again after init.
                runner.init(backend,homePath);
                runner.setLoadTrace(loadTrace_);
                runIterations();
            }
	    	catch (Throwable t) 
		    {
			System.out.println("\n-------------------------------------------------------");
			System.out.println(backend+": "+t.getMessage());
			System.out.println("-------------------------------------------------------\n");
			System.out.flush();
		    }
                // Export lists the hits left by the last iteration.
                if (export && (results.size()>0))
                    printResults(results);
		// Shuts the runner down through its static method before main calls System.exit(0).
		WrapperRunner.shutdown();
	}
        
        private void printBackendInfo()
        {
            // Obtaining the BackendInfo is mandatory: any exception prints it and exits with
            // status 1. The details below are printed only with -valid.
            BackendInfo info=null;
            try{
                info=runner.getBackendInfo();
            }
            catch(Exception e)
            {
                System.out.println("\n-------------------------------------------------------");
		System.out.println(e);
		System.out.println("-------------------------------------------------------\n");
		System.out.flush();
                System.exit(1);
            }
            if (valid && (info!=null))
            {
                System.out.println("\n-------------------------------------------------------");
		System.out.println("Support Login:			"+info.isLoginSupported());
                System.out.println("----");
                System.out.println("Remove duplicate results:	"+info.isDuplicateSupported());
                System.out.println("----");
                // A null or empty duplicate key is shown as
                // DataConstants.DEFAULT_BACKEND_DUPLICATE_ATTTR, marked as the default.
                if (info.getDuplicateKey()==null || info.getDuplicateKey().length()==0)
                    System.out.println("Duplicated key attribute(s):	"+DataConstants.DEFAULT_BACKEND_DUPLICATE_ATTTR+"\n				(default value)");
                else
                    System.out.println("Duplicated key attribute(s):	"+info.getDuplicateKey());
                System.out.println("----");
                if (info.getModificationKeyAttributeNames()==null || info.getModificationKeyAttributeNames().length==0)
                    System.out.println("Modificated key attribute(s):	<all the attribute of your result>\n				(default value)");
                else
                {
                    System.out.println("Modificated key attribute(s):	"+info.getModificationKeyAttributeNames()[0]);
                    for (int i=1; i< info.getModificationKeyAttributeNames().length; i++)
                        System.out.print(", "+info.getModificationKeyAttributeNames()[i]);
                }
                System.out.println("----");
                // A location equal to (0,0) is treated as not set.
                if (new Point(0,0).equals(info.getLocation()))
                    System.out.println("Location in the world:		NOT AVAILABLE\n				REQUIRED IN ADVANCED CLIENT");
                else
                    System.out.println("Location in the world:		"+info.getLocation().getX()+", "+info.getLocation().getY());
                System.out.println("----");                
                if (info.getHome()==null)
                    System.out.println("Url of the wrapper:		NOT AVAILABLE");
                else
                    System.out.println("Url of the wrapper:		"+info.getHome());
                System.out.println("----");                
                if (info.getTrustedList()==null || info.getTrustedList().length()==0)
                    System.out.println("Trusted attribute(s):		<No attributes trusted>\n				(default value)");
                else
                    System.out.println("Trusted attribute(s):		"+info.getTrustedList());
                System.out.println("----");                
                // The image name is put into a fixed path; for example, "news" is shown as
                // www/docs/images/source-news.gif.
                if (info.getImage()==null || info.getImage().length()==0)
                    System.out.println("Image path:			NOT AVAILABLE\n				REQUIRED IN ADVANCED CLIENT");
                else
                    System.out.println("Image path:			www/docs/images/source-"+info.getImage()+".gif");
                System.out.println("-------------------------------------------------------\n");                
            }
            System.out.flush();
        }

	/**
	 * Lancer une recherche.
	 *
	 * @exception Throwable
	 */	
     private void runSearch() throws Throwable {
		// local takes priority over fetch, and fetch over a query search. The archive modes go
		// through searchRemote. Without local, fetch or a query, no search runs.
		if (local)
		    localSearchFile(fileName);
                else
		if (fetch)
		    fetchSample(fileName);
		else
		if(queryString!=null || (attribute!=null && pattern!=null)) {
		    searchRemote();
		}
    	}

    /**
     * Collecter et stocker les tokens des résultats à l'aide de EmbeddedUtil
     * @param embeddedUtil EmbeddedUtil
     * @throws Throwable
     */
    private void fetchTokens(EmbeddedUtil embeddedUtil) throws Throwable {
        // Only runs with -tokenArchive. It stores the tokens found under tokenName into zipName.
        // Any EmbeddedUtilException prints its cause and exits with status 1.
        if(tokenArchive) {
            try {
                embeddedUtil.fetchEmbeddedTokens(zipName, tokenName);
            } catch(EmbeddedUtilException e) {
                System.out.println("\n-------------------------------------------------------");
                System.out.println("Problem with the -token attribute parameter :" + e.getMessage());
                System.out.flush();
                if( e.getCause()!=null )
                    e.getCause().printStackTrace();
                System.out.println("-------------------------------------------------------\n");
                System.out.flush();
                System.exit(1);
            }
        }
    }
	private void fetchObjects(EmbeddedUtil embeddedUtil) throws Throwable {
		// Only runs with -embeddedArchive. On success, just the first collected error is printed.
		// On EmbeddedUtilException, every error is printed and the method returns without exiting,
		// so the caller still reports the counts.
		if(embeddedArchive) {
			try {
				embeddedUtil.fetchEmbeddedObjects(runner, zipName, tokenName, dirName);
				Iterator itErrors = embeddedUtil.getErrors();
				if( itErrors.hasNext() ) 
					printError((EmbeddedUtilException)itErrors.next());
			} catch(EmbeddedUtilException e) {
				printErrors( embeddedUtil.getErrors() );
					
				System.out.println("\n-------------------------------------------------------");
				System.out.println(backend +" " +e.getMessage() );
				System.out.flush();
				if( e.getCause()!=null )
					e.getCause().printStackTrace();
				System.out.println("-------------------------------------------------------\n");
				System.out.flush();
			}
                }
        }
		private void printErrors(Iterator itErrors)
    {
        // Drains the iterator and prints each entry as an EmbeddedUtilException.
        while( itErrors.hasNext() )                 
            printError( (EmbeddedUtilException)itErrors.next() );           
    }
    private void printError(EmbeddedUtilException error)
    {
        System.out.println("\n-------------------------------------------------------");
		// Each error is printed as the backend name, the message and the stack trace of its cause,
		// inside separator lines.
		System.out.println(backend +" " + error.getMessage() );
		System.out.flush();
		error.getCause().printStackTrace();
		System.out.println("-------------------------------------------------------\n");
		System.out.flush();
    }

        /**
         * Runs the search `iterations` times, keeps only the first failure, and then runs the
         * token and embedded-object phases once on the results of the last iteration.
         */
        private void runIterations() throws Throwable {  
            long startTime;
            long endTime;
            Throwable t=null;
            
	    for (int i=0; i<iterations; i++)
	    {
               // The numbered banner only appears when more than one iteration was asked for.
               if (iterations>1) 
               {
                   System.out.println("\n############################################################");
                   System.out.println("############### Iterate search:"+Integer.toString(i+1)+" #########################");
                   System.out.println("############################################################");                 
                   System.out.flush(); 
               }
               // Clearing results and drops first keeps one iteration's values from leaking into
               // the next report.
               results=new Vector(50,20);
               drops=0;
               startTime=System.currentTimeMillis();
               // A failing search does not stop the loop. Only the first Throwable is kept, so
               // with failures in iterations 1 and 3, the trace from iteration 1 is the one
               // printed.
               try{
                runSearch();
               }
               catch(Throwable tbis)
               {
                   if (t==null)
                       t=tbis;
               }
               // The elapsed time covers only runSearch.
               endTime=System.currentTimeMillis() - startTime;
               // The runner's last results replace whatever the search method stored, and the
               // report is printed only when they are non-null.
               results=runner.getLastSearchResults();
               if(results!=null)
                   printSearchReport( endTime );
	    }
	    // A recorded failure ends the process only when the last iteration left no results.
	    if (t!=null)
            {
                System.out.println("\n-------------------------------------------------------");
                System.out.flush(); 
                t.printStackTrace();
                System.out.println("-------------------------------------------------------\n");
                System.out.flush(); 
                if (results==null || results.size()==0)
                {
                    WrapperRunner.shutdown();
		    System.exit(1); 
                }
            }
            // Outside -embeddedArchive, the exit status enforces the expectation: hits under
            // -empty, or no hits without it, end the process with status 1 before the embedded
            // phases.
            if (!embeddedArchive)
            {
                if (empty && (results!=null) && (results.size()>0))
                    System.exit(1); 
                if (!empty && ( (results==null) || (results.size()==0)))
                    System.exit(1); 
            }
	    // EmbeddedUtil is built from the last iteration's results, and the token and object phases
	    // are each timed separately.
	    EmbeddedUtil embeddedUtil=new EmbeddedUtil(results);	       
	    startTime=System.currentTimeMillis();
            try{
                fetchTokens(embeddedUtil);
            }
            catch(Throwable e)
            {
                System.out.println("\n-------------------------------------------------------");
                System.out.flush(); 
                e.printStackTrace();
                System.out.println("-------------------------------------------------------\n");
                System.out.flush();
                // A failed token phase ends the process only if no token was collected.
                if (embeddedUtil.getNbTokens()==0)
                    System.exit(1);
            }
	    endTime=System.currentTimeMillis() - startTime; 
	    // nbTokens must be copied before printTokenReport, which reads the field rather than the
	    // EmbeddedUtil.
	    nbTokens=embeddedUtil.getNbTokens();
	    printTokenReport( endTime );
               
	    startTime=System.currentTimeMillis();
            try{
                fetchObjects(embeddedUtil);
            }
            catch(Throwable e)
            {
                System.out.println("\n-------------------------------------------------------");
                System.out.flush(); 
                e.printStackTrace();
                System.out.println("-------------------------------------------------------\n");
                System.out.flush();
                // A failed object phase ends the process only if no object was stored.
                if (embeddedUtil.getNbObjects()==0)
                    System.exit(1);
            }
	    endTime=System.currentTimeMillis()-startTime;    
	    // Both counters are copied again after the object phase, and printObjectReport uses their
	    // difference.
	    nbTokens=embeddedUtil.getNbTokens();
	    nbObjects=embeddedUtil.getNbObjects();
	    printObjectReport( endTime );
        }

        /**
	 * Lancer une recherche à distance.
	 *
	 * @exception Exception
	 */	
     private void searchRemote() throws Exception {

                                 // The progress message comes from the resource bundle, so main
                                 // must load the bundle before this runs.
                                 if (!localArchive && !fetchArchive && !silent)
				  System.out.println(ResourceBundle.getMessage("Config.ProgressReportMode"));
				 // fetchArchive records an archive of samples at fileName, localArchive replays
				 // one, and otherwise the backend is queried live.
				 if (fetchArchive)
					results=runner.fetchArchive(queryString, fileName);
				 else if(localArchive)
					results=runner.searchLocalArchive(queryString, fileName);
		                 else	
					results=runner.search(queryString);
                        // The drop count is read for all three branches.
                        drops=runner.getDrops();
    	}

        /**
	 * Affichage du résultat de la recherche.
         * @param endTime period in milliseconds
	 */	
        private void printSearchReport(long endTime) {
            // Only search modes are reported here; fetch and fetchArchive just collect samples.
            if (!fetch && !fetchArchive &&
	      ( (queryString!=null) || (attribute!=null && pattern!=null))) {
		System.out.println("\n-------------------------------------------------------");
                // Individual hits are listed only when there are at most 50; the count is always
                // printed.
                if (results.size()<=50)
                {
		    System.out.println(backend + ": search results = ");
		    for(int i=0; i<results.size(); i++) {
			System.out.println(i + 1 + ": " + results.elementAt(i));
	    	    }
	            System.out.println("-------------------------------------------------------");
                    System.out.flush();
                }
                
				// When pattern is null, as with -s, a fixed placeholder word is printed instead.
				// Memory is the total heap in Kb; for example, 67108864 bytes shows as 65536Kb.
				if (silent)
					System.out.println(backend + ": " + (pattern==null?"xerox":pattern) + " founds " + results.size() +
                                " result(s)\n(" + drops + " non-matching result(s) discarded)");
    			else
				System.out.println(backend + ": " + (pattern==null?"xerox":pattern) + " founds " + results.size() +
				" result(s)\n(" + drops + " non-matching result(s) discarded)" +
				" in " + endTime +
				"ms, using " + String.valueOf(Runtime.getRuntime().totalMemory()/1024) + "Kb");
	        System.out.println("-------------------------------------------------------\n");
                // These lines only report the mismatch; runIterations decides the exit status.
                if (empty && (results.size()>0))
                {
                    System.out.println(backend + ": " +
				" founds " + results.size() +
				" results, also no result was expected.");
                    System.out.println("-------------------------------------------------------");
                }
                if (!empty && results.size()==0)
                {
                    System.out.println(backend + ": " +
				"was expected to find some results.");
                    System.out.println("-----------------------------------------");
                }
                System.out.flush();
            }
        }
        /**
	 * Affichage du résultat de la collecte des tokens.
         * @param endTime period in milliseconds
	 */
        private void printTokenReport(long endTime) {
            // Only runs with -tokenArchive. When queryString is null, the query is shown rebuilt
            // from -a and -q.
            if (tokenArchive )
            {
                System.out.println("-------------------------------------------------------");
                if (silent)
                      System.out.println(backend + ": " + (queryString==null?"{"+attribute+","+"CONTAINS"+","+pattern+"}":queryString) + " founds " + nbTokens +
			" token(s)\n" +
			"Store the token(s) inside "+ zipName);
	        else
		    System.out.println(backend + ": " + (queryString==null?"{"+attribute+","+"CONTAINS"+","+pattern+"}":queryString) + " founds " + nbTokens +
			" token(s)" +
			" in " + endTime +
			"ms, using " + String.valueOf(Runtime.getRuntime().totalMemory()/1024) + "Kb" +
			"\nStore the token(s) inside "+ zipName);
	        System.out.println("-------------------------------------------------------\n");
                // A mismatch with the -emptyToken expectation ends the process with status 1 after
                // this report.
                if (emptyToken && (nbTokens>0))
                {
                    System.out.println("####################ERROR##############");
                    System.out.println(backend + ": " +
				" founds " + nbTokens +
				" token(s) of name: " + tokenName +
				" in search results, also no token was expected.");
                    System.out.println("#############################################");
                    System.out.flush();
                    System.exit(1);
                }
                if (!emptyToken && nbTokens==0)
                {
                    System.err.println("####################ERROR##############");
                    System.out.println(backend + ": " +
				"was expected to find some token(s) of name: "+tokenName+" in search results.");
                    System.out.println("#############################################");
                    System.out.flush();
                    System.exit(1);
                }
                System.out.flush();
            }
        }

        /**
	 * Affichage du résultat de la collecte des documents embarqués.
         * @param endTime period in milliseconds
	 */		
        private void printObjectReport(long endTime) {
            // Only runs with -embeddedArchive. A null zipName means the tokens came from the
            // search results; otherwise they were read from the zipName archive. In both cases the
            // documents go to dirName.
            if (embeddedArchive )
            {
		if (zipName==null)
		{
                System.out.println("-------------------------------------------------------");
                if (silent)
                      System.out.println(backend + ": " + (queryString==null?"{"+attribute+","+"CONTAINS"+","+pattern+"}":queryString) + " founds " + nbTokens +
			" embedded document(s) \n(" + Integer.toString(nbTokens-nbObjects) +
                        " failed embedded object(s) discarded)" +
                        "\nFound the token(s) in search results and store the embedded docuemnt(s) inside "+ dirName);
	        else
		    System.out.println(backend + ": " + (queryString==null?"{"+attribute+","+"CONTAINS"+","+pattern+"}":queryString) + " founds " + nbTokens +
			" embedded document(s) \n(" + Integer.toString(nbTokens-nbObjects) +
                        " failed embedded object(s) discarded)" +
			" in " + endTime +
			"ms, using " + String.valueOf(Runtime.getRuntime().totalMemory()/1024) + "Kb" +
			"\nFound the token(s) in search results and store the embedded docuemnt(s) inside "+ dirName);
	        System.out.println("-------------------------------------------------------\n");
                // The -emptyToken rule is enforced here the same way as in printTokenReport: a
                // mismatch exits with status 1.
                if (emptyToken && (nbTokens>0))
                {
                    System.out.println("####################ERROR##############");
                    System.out.println(backend + ": " +
				" founds " + nbTokens +
				" embedded document(s) of name: " + tokenName +
				" in search results, also no embedded document was expected.");
                    System.out.println("#############################################");
                    System.out.flush();
                    System.exit(1);
                }
                if (!emptyToken && nbTokens==0)
                {
                    System.err.println("####################ERROR##############");
                    System.out.println(backend + ": " +
				"was expected to find some embedded document(s) of name: "+tokenName+" in search results.");
                    System.out.println("#############################################");
                    System.out.flush();
                    System.exit(1);
                }
		}
		else
                {
		System.out.println("-------------------------------------------------------");
                if (silent)
                      System.out.println(backend + ": founds " + nbTokens +
			" embedded document(s) \n(" + Integer.toString(nbTokens-nbObjects) +
                        " failed embedded object(s) discarded)" +
			"\nFound the token inside of: "+ zipName+" and store the embedded document(s) in "+dirName);
	        else
		    System.out.println(backend + ": founds " + nbTokens +
			" embedded document(s) \n(" + Integer.toString(nbTokens-nbObjects) +
                        " failed embedded object(s) discarded)"+
			" in " + endTime +
			"ms, using " + String.valueOf(Runtime.getRuntime().totalMemory()/1024) + "Kb" +
			"\nFound the token inside of: "+ zipName+" and store the embedded document(s) in "+dirName);
	        System.out.println("-------------------------------------------------------\n");
                // Same exit rules as the other branch, with the archive name in the messages.
                if (emptyToken && (nbTokens>0))
                {
                    System.out.println("####################ERROR##############");
                    System.out.println(backend + ": " +
				" founds " + nbTokens +
				" embedded document(s) inside of: " + zipName +
				" in search results, also no embedded document was expected.");
                    System.out.println("#############################################");
                    System.out.flush();
                    System.exit(1);
                }
                if (!emptyToken && nbTokens==0)
                {
                    System.err.println("####################ERROR##############");
                    System.out.println(backend + ": " +
				"was expected to find some embedded document(s) inside of: "+zipName+" in search results.");
                    System.out.println("#############################################");
                    System.out.flush();
                    System.exit(1);
                }
		}
                System.out.flush();
            }
        }

	/**
	 * Chargement d'un échantillon.
	 *
	 * @param fileName
	 * @exception Throwable
	 */	
        private void fetchSample(String fileName) throws Throwable {
		// Records the live results into fileName for later replay with -local. The drop count is
		// not read in this mode.
		results = runner.fetch(queryString, fileName);
	}
	
	/**
	 * Recherche dans un échantillon.
	 *
	 * @param fileName
	 * @exception Throwable
	 */	
	 private void localSearchFile(String fileName) throws Throwable {
		// Replays the query against the sample file instead of the live backend, then reads the
		// drop count as a remote search does.
		results = runner.localSearch(queryString, fileName);
		drops=runner.getDrops();
	}

        /**
          *
          * Affichage des résultats.
          *
          * @param results
          *
          */

       private void printResults(Vector results) {
		// Hits are numbered from 1, and each one is followed by all of its attributes as name =
		// value.
		int i=0;
		for (Enumeration e = results.elements() ; e.hasMoreElements() ;) {
			Result result = (Result) e.nextElement();
			i++;
			System.out.println("						Hit["+i+"]");
			
            for (Enumeration e2 = result.getAttributes() ; e2.hasMoreElements() ;) {
				Attribute attr = (Attribute) e2.nextElement();
				System.out.println("							" + attr.getName()+" = "+attr.getValue());
                	}
		}
        }

    /**
     * Point d'entrée du programme.
     *
     * @param args
     * @exception Exception
     */    
        public static void main(String args[]) throws Exception {

        // The bundle is loaded before parsing because searchRemote reads messages from it. A
        // ConfigException exits with status 1.
        WrapperTester tester = new WrapperTester();        
        try {
            ResourceBundle.init(new ServerResourceManagerImpl());
            ResourceBundle.loadBundle("en");
        }
        catch (ConfigException e) {
            e.printStackTrace();
            System.out.println("WrapperTester has FAILED to init and load Server Bundles (Properties files). Caught:"+e);
            System.out.flush();
	    System.exit(1);
	}

	// The order matters: options must be parsed before the runner is configured, and runTest needs
	// the runner from createRunner.
	tester.parseArguments(args);
        tester.createRunner();      
	BinaryPrintStream.patchConsole();
        tester.runTest(); 
        tester.results = new Vector(50,20);
	// Reaching this line means no earlier check ended the process with status 1.
	System.exit(0);
    }
};

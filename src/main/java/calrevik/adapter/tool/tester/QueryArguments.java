/*
 * Holds the options of one test query and converts between them and a space-separated option
 * string. parseQueryArgs resets the option fields to their defaults, walks the tokens to fill
 * them, then runs consistency checks that throw IllegalArgumentException on conflicting or
 * incomplete combinations. writeQueryArgs goes the other way, emitting each set option in a fixed
 * order with the same tokens and separator. Getters and setters read or build the same state
 * directly, and the recovery default is fixed when the object is constructed.
 */
package calrevik.adapter.tool.tester;

import java.util.StringTokenizer;

/**
 * Class to represent the arguments of queries. Used for tests.
 */
public class QueryArguments {

    /**
     * Value that recovery is reset to at the start of every parseQueryArgs call; it is true unless
     * the boolean constructor passes false.
     */
    private boolean defaultRecovery = true;
    /**
     * Set by setRecovery or by a -recovery token; writeQueryArgs emits -recovery only when this is
     * set and recovery is true, so a recovery value that merely came from the default is not
     * written out.
     */
    private boolean recoveryExplicit = false;
    private String wrapperName=null;
    private boolean recovery=true;
    private boolean empty = false;
    private String loginName=null;
    private String loginPassword=null;
    private String expectedExceptionType=null;
    private String expectedExceptionMsg=null;
    private String ref;
    private boolean localArchive;
    private boolean fetchArchive;
    private String fileName;
    private boolean trace;
    private boolean concurrentTest;
    private boolean memoryTest;
    private boolean reloadTest;
    /**
     * -1 marks a count that was not given; the checks in parseQueryArgs require a positive value
     * only when a multi-user mode is on.
     */
    private int usersNb = -1;
    private int queryNb = -1;
    private String clirSourceLanguage=null;

    public static final String CONCURRENT_OPTION = "-concurrent";
    public static final String MEMORY_OPTION = "-memory";
    public static final String RELOAD_OPTION = "-reload";
    public static final String LOCAL_ARCHIVE_OPTION = "-localArchive";
    public static final String FETCH_ARCHIVE_OPTION = "-fetchArchive";
    public static final String USER_NB_OPTION = "-usersNb";
    public static final String QUERY_NB_OPTION = "-queryNb";
    public static final String REF_OPTION = "-ref";
    public static final String TRACE_OPTION = "-trace";
    public static final String FILE_OPTION = "-f";
    public static final String EXCEPTION_MSG_OPTION = "-ExMsg";
    public static final String EXCEPTION_TYPE_OPTION = "-ExType";
    public static final String BACKEND_NAME_OPTION = "-n";
    public static final String EMPTY_OPTION = "-empty";
    public static final String LOGIN_OPTION = "-login";
    public static final String RECOVERY_OPTION = "-recovery";
    public static final String CLIR_SOURCE_LANGUAGE = "-CLIRSourceLanguage";

    /**
     * Serves both as the tokenizer delimiter and as the joiner in writeQueryArgs; StringTokenizer
     * treats a run of spaces as one break, so "-trace  -empty" yields two tokens, but a tab is not
     * a separator.
     */
    public static final String SEPARATOR=" ";

    public QueryArguments(){}

    /**
     * Lets callers choose whether queries without a -recovery token run with recovery on or off.
     */
    public QueryArguments(boolean defaultRecovery){
        this.defaultRecovery = defaultRecovery;
    }

    public String getWrapperName(){
        return wrapperName;
    }

    public boolean isRecovery(){
        return recovery;
    }

    public boolean isEmpty(){
        return empty;
    }

    public String getLoginName(){
        return loginName;
    }

    public String getLoginPassword(){
        return loginPassword;
    }

    public String getExpectedExceptionType(){
        return expectedExceptionType;
    }

    public String getExpectedExceptionMsg(){
        return expectedExceptionMsg;
    }

    public String getRef(){
        return ref;
    }

    public boolean isLocalArchive(){
        return localArchive;
    }

    public String getFileName(){
        return fileName;
    }

    public boolean isFetchArchive(){
        return fetchArchive;
    }

    public boolean isTrace(){
        return trace;
    }

    public boolean isConcurrentTest(){
        return concurrentTest;
    }

    public boolean isReloadTest(){
        return reloadTest;
    }

    public boolean isMemoryTest(){
        return memoryTest;
    }

    public int getUsersNb(){
        return usersNb;
    }

    public int getQueryNb(){
        return queryNb;
    }

    public String getClirSourceLanguage(){
        return clirSourceLanguage;
    }

    // setters
    public void setWrapperName(String wrapperName){
        this.wrapperName = wrapperName;
    }

    /**
     * Also marks recovery as explicit so writeQueryArgs considers it; passing false records the
     * flag but writeQueryArgs then writes nothing for recovery.
     */
    public void setRecovery(boolean recovery){
        this.recovery = recovery;
        recoveryExplicit = true;
    }

    public void setEmptyArg(boolean empty){
        this.empty = empty;
    }

    public void setLoginName(String loginName){
        this.loginName = loginName;
    }

    public void setLoginPassword(String loginPassword){
        this.loginPassword = loginPassword;
    }

    public void setExpectedExceptionType(String expectedExceptionType){
        this.expectedExceptionType = expectedExceptionType;
    }

    public void setExpectedExceptionMsg(String expectedExceptionMsg){
        this.expectedExceptionMsg = expectedExceptionMsg;
    }

    public void setRef(String ref){
        this.ref = ref;
    }

    public void setLocalArchive(boolean localArchive){
        this.localArchive = localArchive;
    }

    public void setFetchArchive(boolean fetchArchive){
        this.fetchArchive = fetchArchive;
    }

    public void setFileName(String fileName){
        this.fileName = fileName;
    }

    public void setTrace(boolean trace){
        this.trace = trace;
    }

    public void setConcurrentTest(boolean concurrentTest){
        this.concurrentTest = concurrentTest;
    }

    public void setMemoryTest(boolean memoryTest){
        this.memoryTest = memoryTest;
    }

    public void setReloadTest(boolean reloadTest){
        this.reloadTest = reloadTest;
    }

    public void setUsersNb(int usersNb){
        this.usersNb = usersNb;
    }

    public void setQueryNb(int queryNb){
        this.queryNb = queryNb;
    }

    public void setClirSourceLanguage(String clirSourceLanguage){
        this.clirSourceLanguage = clirSourceLanguage;
    }

    // parse query options
    public void parseQueryArgs(String queryArgs) throws IllegalArgumentException {
        // initialize default values
        empty    = false;
        // The reset lets one instance parse several query strings in turn: an option absent from
        // the new string must not keep the value from an earlier parse.
        loginName    = null;
        loginPassword= null;
        wrapperName = null;
        expectedExceptionType=null;
        expectedExceptionMsg =null;
        ref = null;
        trace = false;
        concurrentTest = false;
        memoryTest = false;
        reloadTest = false;
        usersNb = -1;
        queryNb = -1;
        fetchArchive = false;
        localArchive = false;
        fileName = null;
        clirSourceLanguage = null;

        // Taken from defaultRecovery rather than a constant, so an instance built with false keeps
        // recovery off unless a -recovery token appears.
        recovery = defaultRecovery;

        // no options
        if (queryArgs==null)
            return;

        // else tokenize options
        StringTokenizer tokens = new StringTokenizer(queryArgs, SEPARATOR);

        // Option names are compared ignoring case, so "-LOGIN" matches; tokens that match no
        // option are skipped without error, and when a value option repeats, the last value wins.
        while (tokens.hasMoreTokens()) {
            String currOption = tokens.nextToken();

            // test if it is an empty search
            if (currOption.equalsIgnoreCase(EMPTY_OPTION)){
                empty=true;
            } 
            else if (currOption.equalsIgnoreCase(LOGIN_OPTION)){
                // -login consumes the next two tokens in order; for "-login bob pw -trace" the
                // name is bob, the password is pw, and the loop resumes at -trace.
                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-login option should be followed by login name and password (ex.:-login myname mypassword).");

                loginName = tokens.nextToken();

                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-login option should be followed by login name and password (ex.:-login myname mypassword).");

                loginPassword = tokens.nextToken();
            }
            // test for backend name option
            else if (currOption.equalsIgnoreCase(BACKEND_NAME_OPTION)){

                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-n option should be followed by backend name (ex.:-n documentumBackends/HR).");

                // The value is taken as the next token whatever it is, so "-n -trace" stores
                // "-trace" as the name and the trace flag stays false.
                wrapperName = tokens.nextToken();
            }
            // test if expected exception
            else if (currOption.equalsIgnoreCase(EXCEPTION_TYPE_OPTION)){

                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-ExType option should be followed by exception type (ex.:-ExType LOGIN).");

                expectedExceptionType = tokens.nextToken();
            }
            else if (currOption.equalsIgnoreCase(EXCEPTION_MSG_OPTION)){

                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-ExMsg option should be followed by a part of an exception message (ex.:-ExMsg 'present%more%than%once'). Space character in the message are represented by the '%' character.");

                // '%' stands for a space so a message fits in one token; "-ExMsg not%found" stores
                // "not found", which means a literal '%' cannot be expressed.
                expectedExceptionMsg = tokens.nextToken().replace('%',' ');
            }
            // test for reference options
            else if (currOption.equalsIgnoreCase(REF_OPTION)){

                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-ref option should be followed by a name of a file.");

                ref = tokens.nextToken();
            }
            else if (currOption.equalsIgnoreCase(LOCAL_ARCHIVE_OPTION)){

                // Flag options like this one take no value token; setting them only raises the
                // field, and the mutual-exclusion check after the loop decides whether the
                // combination is allowed.
                localArchive = true;
            }
            else if (currOption.equalsIgnoreCase(FETCH_ARCHIVE_OPTION)){

                fetchArchive = true;
            }
            else if (currOption.equalsIgnoreCase(FILE_OPTION)){

                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-f option should be followed by a name of a file.");

                fileName = tokens.nextToken();
            }
            else if (currOption.equalsIgnoreCase(TRACE_OPTION)){

                trace = true;
            }
            else if (currOption.equalsIgnoreCase(CONCURRENT_OPTION)){

                concurrentTest = true;
            }
            else if (currOption.equalsIgnoreCase(MEMORY_OPTION)){

                memoryTest = true;
            }
            else if (currOption.equalsIgnoreCase(RECOVERY_OPTION)){

                recovery = true;
                recoveryExplicit = true;
            }
            else if (currOption.equalsIgnoreCase(USER_NB_OPTION)){

                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-usersNb option should be followed by a positive integer (number of concurrent users).");

                try {
                    // Integer.parseInt rejects text such as "ten" or values outside the int range,
                    // which is rethrown below as IllegalArgumentException; zero and negative
                    // numbers pass here and are rejected only by the checks after the loop when a
                    // mode needs them.
                    usersNb = Integer.parseInt(tokens.nextToken());
                }
                catch (NumberFormatException nfe){
                    throw new IllegalArgumentException("Option -usersNb requires a positive integer parameter.");
                }
            }
            else if (currOption.equalsIgnoreCase(QUERY_NB_OPTION)){

                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-queryNb option should be followed by a positive integer (number of query per concurrent user).");

                try {
                    // Parsed the same way as usersNb; the value matters only to the checks for
                    // memory and reload runs.
                    queryNb = Integer.parseInt(tokens.nextToken());
                }
                catch (NumberFormatException nfe){
                    throw new IllegalArgumentException("Option -queryNb requires a positive integer parameter.");
                }
            }
            else if (currOption.equalsIgnoreCase(CLIR_SOURCE_LANGUAGE)){

                if (!tokens.hasMoreTokens())
                    throw new IllegalArgumentException("-CLIRSourceLanguage option should be followed by the name of language.");

                clirSourceLanguage = tokens.nextToken();
            }           
        }

        // check for consistency
        int trueCondCounter = 0;
        // Counts the raised mode flags; "-memory -localArchive" gives a count of 2 and throws,
        // while a single mode or none passes.
        if (concurrentTest) trueCondCounter++;
        if (memoryTest) trueCondCounter++;
        if (reloadTest) trueCondCounter++;
        if (fetchArchive) trueCondCounter++;
        if (localArchive) trueCondCounter++;

        if (trueCondCounter>1)
            throw new IllegalArgumentException("Only one (or none) of -concurrent, -memory, -reload, -fetchArchive, -localArchive should be set.");

        // "-concurrent" alone leaves usersNb at -1, so it fails here; "-concurrent -usersNb 5"
        // passes.
        if (concurrentTest && usersNb<=0)
            throw new IllegalArgumentException("The property -usersNb should be set to a positive integer when using option -concurrent.");

        // Memory and reload runs need both counts, so "-memory -usersNb 3" fails on queryNb still
        // being -1.
        if ((memoryTest||reloadTest)) {
            if (usersNb<=0) {
                throw new IllegalArgumentException("The property -usersNb should be set to a positive integer when using option -memory or -reload.");
            }
            if (queryNb<=0) {
                throw new IllegalArgumentException("The property -queryNb should be set to a positive integer when using option -memory or -reload.");
            }
        }

        // Reference files are rejected for the multi-user modes.
        if (ref != null && (concurrentTest || memoryTest || reloadTest))
            throw new IllegalArgumentException("The property -ref should not be used with options -concurrent, -memory or -reload.");

        // Expected-exception options are rejected for memory and reload runs; a concurrent run may
        // still carry them.
        if ((expectedExceptionType!=null || expectedExceptionMsg!= null) && (memoryTest || reloadTest))
            throw new IllegalArgumentException("Neither properties -ExType nor -ExMsg should be used with options -memory or -reload.");

        // A file name must come with -fetchArchive, -localArchive or -memory; "-f data.txt -trace"
        // throws here.
        if(fileName!=null && !memoryTest && !fetchArchive && !localArchive)
            throw new IllegalArgumentException("The property -f should be used only with options -fetchArchive, -localArchive or -memory.");
    }

    // serialize query options
    public String writeQueryArgs(){

        // Options are appended in a fixed order regardless of the order they were parsed in, so
        // two equal states always give the same string.
        StringBuffer buff = new StringBuffer();

        // Each option is followed by a separator; the trailing one left at the end is removed by
        // the final trim.
        if (empty)
            buff.append(EMPTY_OPTION+SEPARATOR);
        if (trace)
            buff.append(TRACE_OPTION+SEPARATOR);
        if (wrapperName!=null)
            buff.append(BACKEND_NAME_OPTION+SEPARATOR+wrapperName+SEPARATOR);
        // Name and password are written together after one -login token, matching how
        // parseQueryArgs reads the two tokens back.
        if (loginName!=null)
            buff.append(LOGIN_OPTION+SEPARATOR+loginName+SEPARATOR+loginPassword+SEPARATOR);
        if (clirSourceLanguage!=null)
            buff.append(CLIR_SOURCE_LANGUAGE+SEPARATOR+clirSourceLanguage+SEPARATOR);
        if (localArchive)
            buff.append(LOCAL_ARCHIVE_OPTION+SEPARATOR);
        if (fetchArchive)
            buff.append(FETCH_ARCHIVE_OPTION+SEPARATOR);
        if (fileName!=null)
            buff.append(FILE_OPTION+SEPARATOR+fileName+SEPARATOR);
        if (ref!=null)
            buff.append(REF_OPTION+SEPARATOR+ref+SEPARATOR);
        if (expectedExceptionType!=null)
            buff.append(EXCEPTION_TYPE_OPTION+SEPARATOR+expectedExceptionType+SEPARATOR);
        if (expectedExceptionMsg !=null){
            // Spaces become '%' so the message stays one token when the string is parsed again;
            // "not found" is written as "-ExMsg not%found".
            buff.append(EXCEPTION_MSG_OPTION+SEPARATOR+expectedExceptionMsg.replace(' ','%') +SEPARATOR);
        }
        // multi users test
        if (memoryTest) {
            // Each multi-user mode writes its counts right after its own flag, so the counts
            // parseQueryArgs checks for that mode travel with it.
            buff.append(MEMORY_OPTION+SEPARATOR).
                append(USER_NB_OPTION+SEPARATOR+usersNb+SEPARATOR).
                append(QUERY_NB_OPTION+SEPARATOR+queryNb+SEPARATOR);
        }
        if (reloadTest) {
            buff.append(RELOAD_OPTION+SEPARATOR).
                append(USER_NB_OPTION+SEPARATOR+usersNb+SEPARATOR).
                append(QUERY_NB_OPTION+SEPARATOR+queryNb+SEPARATOR);
        }
        if (concurrentTest) {
            // A concurrent run writes only usersNb, since its check does not need queryNb.
            buff.append(CONCURRENT_OPTION+SEPARATOR).
                append(USER_NB_OPTION+SEPARATOR+usersNb+SEPARATOR);
        }
        // Written without a trailing separator because it is the last option appended.
        if (recoveryExplicit) {
            if (recovery)
                buff.append(RECOVERY_OPTION);
        }

        // trim drops the final separator; when no option is set the result is an empty string.
        return buff.toString().trim();
    }
}

package calrevik.securityapi.siteminder.server;

import static calrevik.securityapi.siteminder.common.SiteminderCredentialData.SITEMINDER_CREDENTIAL_TYPE;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import netegrity.siteminder.javaagent.AgentAPI;
import netegrity.siteminder.javaagent.Attribute;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.InitDef;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.ServerDef;
import netegrity.siteminder.javaagent.SessionDef;
import netegrity.siteminder.javaagent.TokenDescriptor;

import calrevik.data.Credential;
import calrevik.data.DataFactory;
import calrevik.data.TicketCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationException;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.Logger;
import calrevik.securityapi.LoginFailedException;
import calrevik.securityapi.SecurityFactory;

/**
 * This class aims at validating SiteMinder credentials
 * 
 */
public class SiteminderAuthenticationProvider implements AuthenticationProvider {
	/**
	 * This path is resolved against the configDir passed to init.
	 */
	private static final String configFileName = "conf" + File.separator + "siteminder.conf";

	private Logger logger;
	/**
	 * Stays null until connect completes, and shutdown checks for that before calling unInit.
	 */
	private AgentAPI agentApi = null;
	/**
	 * Set only when connect completes. While it is null, authorizeSession skips authorization
	 * entirely.
	 */
	private RealmDef realmDef;

	private String agentIp;
	private String agentName;
	private String agentSecret;
	private String policyServerIp;
	private int accountingPort;
	private int authorizationPort;
	private int authenticationPort;

	private boolean debug;

	/**
	 * This method aims at loading the Siteminder properties file (conf/siteminder.conf) and 
	 * getting the connection setup established with the Siteminder Policy Server.
	 * @param configDir The calreVik configuration directory path
	 * @param props The property list of the repository configuration
	 * @param logger The calreVik logger.
	 * @throws AuthenticationException If an error occurred in initializing the Siteminder
	 * authentication provider.
	 */
	public void init(String configDir, Properties props, Logger logger) throws AuthenticationException{
		// The logger must be set first because connect traces through it.
		this.logger = logger;
		// Properties must be loaded before connect reads the agent and server settings.
		loadProperties(configDir);
		connect();
	}

	public void shutdown() {
		if (agentApi != null)
			agentApi.unInit();
	}

	public int getProviderId() {
		return 16062005;
	}
	
	/**
	 * This method aims at logging in a user on Siteminder.
	 * @param credential The Siteminder credential to use.
	 * @return An access handle, on successful authentication.
	 * @throws LoginFailedException If the ticket has been expired or has any error. It is also raised
	 * if the user cannot access the requested target server.
	 * @throws AuthenticationException If an error occurred, while authenticating the user on the
	 * SSO scheme.
	 */
	public AccessHandle login(Credential credential) throws LoginFailedException, AuthenticationException {
		try {
			if (!(credential instanceof TicketCredential ))
				throw new LoginFailedException(
						"SiteminderAuthenticationProvider doesn't support credential of class " + credential.getClass().getName());

			final TicketCredential cred = (TicketCredential) credential;
			final String type = cred.getType();
			// The constant comes first, so a null type is rejected with a message instead of an
			// exception.
			if (!SITEMINDER_CREDENTIAL_TYPE.equals( type ) )
				throw new LoginFailedException(
						"SiteminderAuthenticationProvider doesn't support credential of type "
								+ type);
			
			return authenticateTicket( cred );
		} catch (LoginFailedException le) {
			throw le;
		}
	}

	/**
	 * Checks whether an account identifier belongs to this provider.
	 * @param acctId the account identifier.
	 * @return true, if the account identifier starts with the <b>siteminder:</b> prefix; otherwise false.
	 * @throws AuthenticationException If the check fails.
	 */
	public boolean isAccountRegistered(String acctId)
			throws AuthenticationException {
		// Matches ids of the form "siteminder:<userName>", which is the form authenticateTicket
		// builds.
		return acctId.startsWith(SITEMINDER_CREDENTIAL_TYPE + ":");
	}

	/**
	 * Gets the credential held by the access handle.
	 * @param sessCredential The session credential.
	 * @param hdl The access handle which may contain the ticket credential.
	 * @return The credential of the handle, if provided, otherwise null will be returned.
	 */
	public Credential getDelegatedCredential(String sessCredential,
			AccessHandle hdl) {
		// A null handle yields null. sessCredential is never consulted.
		if (hdl != null) {
			return hdl.getCredential();
		}
		return null;
	}
	
	// actual work of authenticating the token when calling login()
	private AccessHandle authenticateTicket(TicketCredential credential) throws AuthenticationException, LoginFailedException {
		// Uses the connection opened in connect and shared by every login, so init must have
		// succeeded first.
		AgentAPI agentApi = this.agentApi; // reuse this api
		int retcode;
		AttributeList respAttrs = new AttributeList();
		TokenDescriptor tknDesc = new TokenDescriptor( 0, false );
		boolean returnAttributes = true;
		StringBuffer idleTimeout = new StringBuffer();

		// for logging
    	StringBuffer infoBuf = new StringBuffer();
    	
		// The ticket is masked so that it does not reach the trace log.
		if( debug ) {
	    	infoBuf.append( 	"SiteMinder plugin:\n" +
					 			"  user=" + credential.getUserId() + "\n" +
					 			"  ticket=****" );
			logger.logTrace( infoBuf.toString() );
		}

		/*** DECODE SESSION FIRST ***/
		retcode = agentApi.decodeSSOToken( credential.getTicket(), tknDesc, respAttrs, returnAttributes, idleTimeout );

    	String userName = null;
    	String userDN = null;
    	String userUniversalId = null;
    	
    	/*************** Decode interpretation ******************/
    	// dumps the content of the 'respAttrs' variable for the log statement
		// retcode == -1 -> no Ticket could be decoded, otherwise
		// the 'respAttrs' variable holds the Ticket's attributes
    	if( debug ){
			infoBuf = new StringBuffer();
    		infoBuf.append( 	"SiteMinder plugin:" );
    		infoBuf.append( 	"\n  decodeSSO retcode=" + retcode + "\n" );
    		infoBuf.append( 	dumpAttributes( "decodeSSOToken.respAttrs", respAttrs ) );
			logger.logTrace( infoBuf.toString() );
    	}

		// A return of -1 means the ticket could not be decoded and is reported as a login failure.
		// Any other non-zero code is treated as a provider error.
		if( retcode == -1 ) {
			throw new LoginFailedException( "Unable to decode Siteminder token" );
		}
		else if( retcode != 0 ) {
			throw new AuthenticationException( "Unable to lookup Siteminder token, got" +
					"return code=" + retcode + describeError( retcode, respAttrs ) );
		}

		// Filled from the decoded attributes and then handed to authorize.
		SessionDef sessionDef = new SessionDef();
        
        // Ids not listed below are ignored. If an id appears twice, the later value overwrites the
        // earlier one.
        for (Enumeration e = respAttrs.attributes() ; e.hasMoreElements() ;) {
        	Attribute attr = (Attribute) e.nextElement();
        	// Every numeric session field must parse as an int, or the whole login fails with
        	// AuthenticationException.
        	try{
	        	switch( attr.id ){
	        		case 218: 				userName = new String(attr.value).trim();
	        								break;
					case 210:				userDN = new String(attr.value).trim();
											break;
					case 208:				userUniversalId = new String(attr.value).trim();
											break;
					case 205: 				sessionDef.id = new String(attr.value).trim();
											break;
					case 209: 				sessionDef.spec = new String(attr.value).trim();
											break;
	        		case 226: 				sessionDef.maxTimeout = Integer.parseInt(new String(attr.value).trim());
	        								break;
	        		case 225: 				sessionDef.idleTimeout = Integer.parseInt(new String(attr.value).trim());
	        								break;
	        		case 155: 				sessionDef.sessionLastTime = Integer.parseInt(new String(attr.value).trim());
											break;
	        		case 154: 				sessionDef.sessionStartTime = Integer.parseInt(new String(attr.value).trim());
											break;
					}

        	}catch( NumberFormatException nfexc )
        	{
        		// we could not parse the int from the value
        		throw new AuthenticationException( "Unable to parse attribute from siteminder " +
        				"session id=" + attr.id + " value=" + new String( attr.value ).trim() );
        	}
        }

        // This throws on denial, so the handle below is built only for an authorized session.
        authorizeSession( sessionDef, userName, userUniversalId );

		// now that we are good, set the credential for the AccessHandle
		Credential ticket = DataFactory.createTicketCredential( credential.getType(), 
				userDN, credential.getTicket() );

		// A user "user1" gets the account id "siteminder:user1", which isAccountRegistered
		// accepts.
		AccessHandle acessHdl = SecurityFactory.createAccessHandle( 
				SITEMINDER_CREDENTIAL_TYPE + ":" + new String( userName ), userName, userDN, (TicketCredential)ticket );
		return acessHdl;
	}

	// authorizes the decoded session against the realm found when connecting
    private void authorizeSession( SessionDef sessionDef, String userName, String authUserId ) throws LoginFailedException, AuthenticationException {
		ResourceContextDef resourceContextDef;
		int retcode;
		AttributeList respAttrs = new AttributeList();
		// The same fixed resource is authorized for every user.
		String resource = "TranCode1";

		/*** AUTHORIZE SESSION ***/
    	if (realmDef != null) { // ! only when we have an agent connection

			resourceContextDef = createResourceContextDef();
	    	if( debug )	{
				String sessionDefInfo = dumpSession( "sessionDef",sessionDef );
				StringBuilder buf = new StringBuilder( "SiteMinder plugin: Authorization request:\n" + sessionDefInfo + "\n" );
				logger.logTrace( buf.toString() );
	    	}
	
			// Authorization uses the universal id attribute, not the user name.
			retcode = agentApi.authorize(authUserId, resource, resourceContextDef, realmDef, sessionDef, respAttrs);

	    	if( debug ){
	    		StringBuilder buf = new StringBuilder(
	    				"SiteMinder plugin: Authorization response:\n" +
	    				"  retcode=" + retcode + "\n" );
				String sessionDefInfo = dumpSession( "sessionDef", sessionDef );
	    		buf.append( sessionDefInfo ).append( "\n" );
	    		buf.append( dumpAttributes( "authorizeAttrList", respAttrs ) );

				logger.logTrace( buf.toString() );
	    	}

			// Only 1 lets the login through. A 2 is a denial for this user and raises
			// LoginFailedException; any other code raises AuthenticationException.
			if( 1 != retcode ) {
				if( 2 == retcode ) {
					// This failure is logged as well as thrown, unlike the other failure paths.
					logger.logError( "SiteMinder plugin: unable to login end-user " + userName + describeError( retcode, respAttrs ) );
					throw new LoginFailedException( "Unable to login end-user " + userName + describeError( retcode, respAttrs ) );
				} else
					throw new AuthenticationException( "Unable to login end-user " + userName + " got" +
							" error code " + retcode + describeError( retcode, respAttrs ) );
			}
    	}    	
    }

    private void connect() throws AuthenticationException
    {
		final AgentAPI agtapiObj;
        // init the agent
        String agentName = getAgentName();
        String agentSecret = getAgentSecret();
	
        // The pool runs from 1 to 3 connections, grows one at a time, and uses timeout 75, all
        // fixed by the getters below.
        final ServerDef serverDef = new ServerDef();
        serverDef.serverIpAddress =getPolicyServerIp();
        serverDef.connectionMin = getConnectionMin();
        serverDef.connectionMax = getConnectionMax();
        serverDef.connectionStep = getConnectionStep();
        serverDef.timeout = getTimeout();
        serverDef.authenticationPort = getAuthenticationPort();
        serverDef.authorizationPort = getAuthorizationPort();
        serverDef.accountingPort = getAccountingPort();

		// The agent secret is masked in this trace.
		logger.logTrace( "SiteMinder plugin: Setting up connection with Siteminder Policy Server ip=[" + getPolicyServerIp() + "] ports=[" +
				getAuthenticationPort() + "," + getAuthorizationPort() + "," + getAccountingPort() + "]" +
				" agent name=[" + agentName + "] agent secret=[****] agent IP=[" + getAgentIp() + "]" );

        agtapiObj = new AgentAPI();
        final RealmDef realm = new RealmDef();
        ResourceContextDef resourceDef = createResourceContextDef();

		// Any non-zero result aborts init. Nothing has been stored yet, so agentApi stays null.
		if( agtapiObj.init( new InitDef( agentName, agentSecret, false, serverDef) ) != 0) {
			throw new AuthenticationException( "Unable to init connection with the policy server. You may check the shared secret and/or agent name in the configuration" );
		}

		// check connection vs realms
    	int retcode;

    	// This call fills realm, which every later authorize call reuses.
    	retcode = agtapiObj.isProtected( getAgentIp(), resourceDef, realm );
    	// A 2 only logs a trace and still keeps the realm, so authorization will run. Any code
    	// other than 1 or 2 aborts init.
    	if( retcode == 2 ) {
    		logger.logTrace( "ECI server is not protected by SiteMinder. You may want to change the " +
    				"domain configuration associated to this server." );
    	}
    	else if( retcode != 1 )
    		throw new AuthenticationException( "Unable to initialize connection to SiteMinder." + describeError( retcode, null ) );
    	
		// realmDef will be used in authorize() calls
    	realmDef = realm;
		
    	// keep the connection open...
    	agentApi = agtapiObj;
    }

    // resource context used for the protection check and the authorization requests
    private static ResourceContextDef createResourceContextDef(){
    	// A new instance is returned on each call, so no context object is shared between
    	// requests.
    	return new ResourceContextDef( "", "", "/", "GET" );
    }
	
	/**
	 * Pool and timeout values are fixed here and are not read from the configuration file.
	 */
	private int getTimeout() {
        return 75;
	}

	private int getConnectionStep() {
        return 1;
	}

	private int getConnectionMax() {
        return 3;
	}

	private int getConnectionMin() {
        return 1;
	}

	private int getAccountingPort() {
		return accountingPort;
	}

	private int getAuthorizationPort() {
		return authorizationPort;
	}

	private int getAuthenticationPort() {
		return authenticationPort;
	}

	private String getPolicyServerIp() {
		return policyServerIp;
	}

	private String getAgentSecret() {
		return agentSecret;
	}
	
	private String getAgentName() {
		return agentName;
	}
	
	private String getAgentIp() {
		return agentIp;
	}
	
	// Loads the SiteMinder properties. Some of these properties are the SiteMinder server IP, the agent name etc 
    private void loadProperties( final String configDir ) throws AuthenticationException {
		// This resolves to configDir/conf/siteminder.conf using the platform separator.
		File configFile = new File(configDir, configFileName );
		if (!configFile.exists())
    		throw new AuthenticationException( "Unable to find Siteminder properties file " + configFile );

		final Properties properties = new Properties();
		try {
			properties.load(new FileInputStream( configFile ) );
		} catch (final IOException ioe) {
			throw new AuthenticationException( "Unable to read Siteminder properties file " + configFile, ioe );
		}

		// A missing key fails init. Values are trimmed, and an empty value still passes.
		agentIp =         getRequiredProperty( properties, "AGENT_IP" ).trim();
		agentName =       getRequiredProperty( properties, "AGENT_NAME" ).trim();
		agentSecret =     getRequiredProperty( properties, "AGENT_SECRET" ).trim();
		policyServerIp =  getRequiredProperty( properties, "POLICY_SERVER_IP" ).trim();

		// Ports default to 44441, 44442 and 44443 when absent. A value that is present but not
		// numeric fails init.
		accountingPort = 		getIntProperty( 	properties, "PS_AC_PORT", 		"44441" );
		authorizationPort = 	getIntProperty( 	properties, "PS_AZ_PORT", 		"44442" );
		authenticationPort = 	getIntProperty( 	properties, "PS_AU_PORT", 		"44443" );
		
		// Any value other than "true", in any case, leaves debug off.
		debug = 				getBooleanProperty( properties, "DEBUG", 		  false );
    }
    
    // returns a string representing a list of debug info for the given error code and attribute list
    private String describeError( int retcode, AttributeList attrList ){
		// Returns an empty string when nothing is known, so callers can append the result
		// unconditionally.
		String errorMessage = "";
		
        // first check the SiteMinder defaults
    	String msg = ErrorMessages.getDefaultErrorMessage( retcode );
    	if (msg != null)
    		errorMessage += " Error=" + msg;

        // check the attrList messages if any
    	if( attrList != null ){
	    	for (Enumeration e = attrList.attributes() ; e.hasMoreElements() ;) {
	            //get next attribute
	        	Attribute attr = (Attribute) e.nextElement();
	
	        	// Every status attribute is appended, so several may appear in one message.
	        	switch( attr.id ){
					// status code attribute
					case 158: 		errorMessage += " Status=" + new String( attr.value );
	        	}
	    	}
    	}
    	
    	return errorMessage;
    }

    // returns the specified property from the specified properties object, or throws an exception
    private String getRequiredProperty( final Properties props, final String key ) 
    throws AuthenticationException {
        final String val = props.getProperty(key);
        
        if (val == null)
    		throw new AuthenticationException( "Missing required property " + key );
        
        return val;
    }

    // returns the specified integer property from the specified properties object, or throws an exception
    private int getIntProperty( final Properties props, final String key, final String defaultValue ) 
    throws AuthenticationException {
        // Both the configured value and the default are trimmed, so surrounding spaces in the file
        // are tolerated.
        final String val = props.getProperty(key, defaultValue ).trim();

		final int intVal;
		try {
			intVal = Integer.parseInt(val);
		}
		catch (NumberFormatException nfe) {
    		throw new AuthenticationException( "Unable to parse property " + key + ". Value " + val + " is not an integer.", nfe );
		}
        return intVal;
    }

    // returns the specified boolean property from the specified properties object, or the default value
    private boolean getBooleanProperty( final Properties props, 
    		final String key, boolean defaultValue ) {
        final String val = props.getProperty( key, Boolean.toString( defaultValue ) );
        return Boolean.valueOf( val ).booleanValue();
    }

  	// returns a string representing the specified attribute list
  	private String dumpAttributes( String nameRoot, AttributeList attrList ){
  		String infoBuf = "";
  		
    	for (Enumeration e = attrList.attributes() ; e.hasMoreElements() ;) {
            //get next attribute and add its id and value to info buffer
        	Attribute attr = (Attribute) e.nextElement();
        	
        	// Values are written as decoded, with no masking.
        	infoBuf += "  " + nameRoot + "." + attr.id + "=" + new String( attr.value ) + "\n";
    	}
    	
    	return infoBuf;
    }

  	// returns a string representing the specified session definition
  	private String dumpSession( String nameRoot, SessionDef sessionDef ){
  		String infoBuf = "";

  		infoBuf += "  " + nameRoot + ".spec=[" + sessionDef.spec + "]" + "\n";
  		infoBuf += "  " + nameRoot + ".id=[" + sessionDef.id + "]" + "\n";
  		infoBuf += "  " + nameRoot + ".reason = [" + sessionDef.reason + "]" + "\n";
  		infoBuf += "  " + nameRoot + ".sessionStartTime = " + sessionDef.sessionStartTime + "]" + "\n";
  		infoBuf += "  " + nameRoot + ".sessionLastTime = " + sessionDef.sessionLastTime + "]" + "\n";
  		infoBuf += "  " + nameRoot + ".idleTimeout = " + sessionDef.idleTimeout + "]" + "\n";
  		infoBuf += "  " + nameRoot + ".maxTimeout = " + sessionDef.maxTimeout + "]" + "\n";
  		infoBuf += "  " + nameRoot + ".currentServerTime = " + sessionDef.currentServerTime + "]\n";
    	
    	return infoBuf;
    }
}

package calrevik.server.user;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calrevik.data.AccountBackendSettings;
import calrevik.data.AccountSettings;
import calrevik.data.AccountSettingsAccess;
import calrevik.data.Credential;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.PasswordCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationException;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.CredentialStorageException;
import calrevik.securityapi.CredentialStorageProvider;
import calrevik.securityapi.LoginFailedException;
import calrevik.securityapi.UserCredentialStorage;
import calrevik.server.TrimmerLog;
import calrevik.storeapi.Account;
import calrevik.util.Assert;

/**
 * Object representing an account record stored in the database.
 * 
 * <p>Current records start with the tag -1973 followed by the version number 16.
 * Records without that tag are read in the legacy {@link AccountSettings} format.
 */
public class AccountRecord
{
	/** Settings for an existing or a new account. */
	private AccountSettings accountSettings;
	/** Storage plugin used to store and load user and backend credentials */
	private CredentialStorageProvider credentialStorage;
	/** Name given at login time */
	private String loginName;
	/** Id of the provider that created this account */
	private int providerId;
	/** Handle on backend access. might be ignored by the current provider. Can be null. */
	private AccessHandle accessHandle;
	/** Authentication token used for the last authentication of this account. */
	private String authToken;
	/** System wide account identifier. */
	private long accountId;
	/** object used to access the list of providers */
	private ProviderRegistry providerRegistry;
    
	/**
     * Creates an account in preparation to be loaded from the database, when accountId is contained in a record of the database for a given providerId + authToken.
     *
     * @param providerRegistry Provider metadata to use. Never null.
     * @param credentialStorage Handle on the credential storage plugin. Can be null.
	 * @param accountId Id of the account record in the Account table.
     * @param providerId Id of the provider which created the account.
     * @param authToken Authentication token. see AuthenticationProvider. never null.
	 */
	public AccountRecord( ProviderRegistry providerRegistry, CredentialStorageProvider credentialStorage,
		long accountId, int providerId, String authToken )
    {
        // accountSettings stays null here. loadFromBytes or setAccountSettings must run before
        // writeTo or createAccount, because both dereference it.
        this.credentialStorage = credentialStorage;
		this.providerId = providerId;
        this.authToken = authToken;
		this.accountId = accountId;
		this.providerRegistry = providerRegistry;
		// accountSettings is set later, e.g. in loadFromBytes()
	}
    
    /**
     * Creates an account in preparation to be loaded from an existing account.
     *
     * @param providerRegistry Provider metadata to use. Never null.
     * @param credentialStorage Handle on the credential storage plugin. Can be null.
     * @param providerId Id of the provider which created the account.
     * @param authToken Authentication token. see AuthenticationProvider. Can be null.
     * @param account use to create a personnal account
     */
    public AccountRecord( ProviderRegistry providerRegistry, CredentialStorageProvider credentialStorage,
            int providerId, String authToken, Account account )
    {
        // The account id comes from the given account. Its name, settings and access handle become
        // this record's state without going through loadFromBytes.
        this( providerRegistry , credentialStorage, account.getId(), providerId, authToken );
        this.loginName = account.getName();
        this.accountSettings = account.getAccountSettings();
        this.accessHandle = account.getAccessHandle();
    }

    /**
	 * @param accountSettings The accountSettings to set.
	 */
	public void setAccountSettings(AccountSettings accountSettings) {
		this.accountSettings = accountSettings;
	}
    
	/**
	 * Initialize a new account from an access handle.
     * @param accessHandle result of the authentification, not null
     * @throws AccountException initialization error
	 */
	public void initFromAccessHandle( AccessHandle accessHandle ) throws AccountException
    {
        this.accessHandle = accessHandle;
		this.loginName = accessHandle.getUserId();
        initNewSettings();
    }

    /**
     * Initialize new settings for this account record. 
     * @exception AccountException initialize has failed
     */
    private void initNewSettings() throws AccountException
    {
        // Always replaces any previous settings. The display name falls back to the login name
        // when no access handle is set.
        accountSettings = new AccountSettings();
        accountSettings.setLoginName( loginName );
        String name = loginName;
        if( this.accessHandle != null ) { name = this.accessHandle.getUserName(); }
        accountSettings.setUserDisplayName( name);
        try
        {
            // Adds the read-only password flag and the userName property, so a new record carries
            // the same properties as a loaded one.
            this.applySettingsProperties();
        }
        catch( IOException ex )
        {
            // Since we only write in byte array, we should not have that exception
            Assert.check(false,"At account settings creation, we only write in byte array, we should not have that exception"); 
            throw new AccountException("Unable to initialize AccountSettings", ex);
            
        }
        catch( DataException ex )
        {
            // since we only set known properties, we should not have that exception
            Assert.check(false,"At account settings creation, we only set known properties, we should not have that exception"); 
            throw new AccountException("Unable to initialize AccountSettings", ex);
        }
    }

	/**
	 * Load account information from a serialized byte array. Any type of serialized settings is supported.
	 *
	 * @param serializedSettings serialized settings or null.
	 * @throws AccountException failed to load settings.
	 */
	public void loadFromBytes( byte[] serializedSettings ) throws AccountException 
    {
        try
        {
            // A null or empty array gets fresh settings whose login name comes from a provider
            // lookup of authToken. That lookup fails unless providerId maps to a
            // UserAuthentication provider.
            if( serializedSettings == null || serializedSettings.length == 0 )
                {
                AccountSettings settings = new AccountSettings();
                resolveLegacyLogin( settings );
                accountSettings = settings;
                }
            else
                {
                // Test the format tag
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(serializedSettings));
                try
                    {
                    // Only the leading int is consumed here. A tagged record continues on the same
                    // stream with the version. Any other record is re-read from its first byte by
                    // the legacy reader. An array shorter than four bytes ends in the IOException
                    // branch below.
                    if( dis.readInt() == -1973 )
                        readSettingsStream(dis);            
                    else
                        loadLegacySettings(serializedSettings);
                    }
                finally
                    {
                    // Closing a stream over a byte array cannot lose data, so a failure here is
                    // ignored.
                    try { dis.close(); } catch(IOException ex) { } // ignore
                    }
                }
			// Runs for every format, after accountSettings has been replaced, so the properties
			// are added to the settings just loaded.
			applySettingsProperties();
			accountSettings.savingSuccess();
			accountSettings.validateAgainstDomains();
        }
        catch (IOException e)
        {
            Assert.check( false, "Internal error: unable to read user settings" + e);
            throw new AccountException( "Internal error: unable to read user settings", e );
        }
		catch( DataException ex ) {
			throw new AccountException("Unable to read AccountSettings from database.", ex);
		}	
	}

    /**
     * Settings are assigned only at the end, so a failure leaves the previous accountSettings
     * untouched.
     */
    private void loadLegacySettings( byte[] serializedSettings ) throws DataException, AccountException
        {
        DataInputStream dis;
        dis = new DataInputStream( new ByteArrayInputStream( serializedSettings));
        AccountSettings settings = new AccountSettings(dis);
        // Must run before resolveLegacyLogin. It reads the stored login name, clears the stored
        // password and may set accessHandle. resolveLegacyLogin then overwrites the login name
        // with the provider's answer.
        restoreStoredLogin(settings);
        resolveLegacyLogin(settings);
        accountSettings = settings;
        } // end of loadLegacySettings

    /** Use the provider registry to resolve the legacy login name from the authentication token.
     * @param settings Will only be modified by that call. */
    private void resolveLegacyLogin( AccountSettings settings ) throws AccountException {
        AuthenticationProvider ap = providerRegistry.getProvider(providerId);
		// getProvider returns null for an unknown id, which also fails this test.
		if( !(ap instanceof UserAuthentication) )
			throw new AccountException( "Old provider does not implement InternalAuthenticationProvider providerId="+providerId );
		UserAuthentication iap = (UserAuthentication)ap;
		// The resolved name is used for the login name, the display name and the loginName field
		// alike.
		String newLogin = iap.findLoginName(authToken);
        settings.setLoginName( newLogin );
        settings.setUserDisplayName( newLogin );
		this.loginName = newLogin;
    }

    private void readSettingsStream(DataInputStream dis) throws IOException, DataException, AccountException
        {
        // The version is read only to advance the stream; every tagged record is parsed the same
        // way.
        dis.readInt(); // version number
        AccountSettings settings = new AccountSettings(dis);

        // loginName must be set before the next two reads, since credential storage is looked up
        // by providerId and loginName. The read order mirrors writeSettingsStream: settings,
        // external backend names, then access handle.
        loginName = settings.getLoginName();
        readBackendCredentials(dis, settings);
        readAccessHandle(dis);
        accountSettings = settings;
        } // end readSettingsStream        
    /**
     * Read {@link AccessHandle} saved in <code>dis</code>.
     * 
     * @param dis
     * @throws AccountException
     * @throws IOException
     */
    private void readAccessHandle( DataInputStream dis )
            throws AccountException, IOException
        {
        try {
            // A first flag of true means the handle is kept by the storage plugin and nothing
            // follows. False means a second flag says whether a serialized handle follows.
            if( dis.readBoolean() )
                {
                // User credential handled using external credential storage plugin
                Assert.check( dis.available() <= 0, "The user access handle is stored externally but some data are still to be read in the settings stored in the database." );
                if( credentialStorage != null )
                    {
                    try
                        {
                        // If the plugin is missing or no longer supports user storage,
                        // accessHandle is left as it was and only an error is logged.
                        UserCredentialStorage userStorage = credentialStorage.getUserStorage(providerId, loginName);
                        if ( userStorage.supportsUserCredentialStorage() )
                            accessHandle = userStorage.loadUserCredential();
                        else
                            TrimmerLog.errorMsg( "User credential were stored externaly but the plugin does not support it anymore." );
                        }
                    catch( CredentialStorageException ex )
                        {
                        String pluginName = getPluginClassName();
                        throw new AccountException( "Error while loading user access handle from plugin "+pluginName, ex );
                        }
                    }
                else
                    TrimmerLog.errorMsg( "User credential were stored externaly but the plugin is not available anymore." );
                }
            else if( dis.readBoolean() )
                {
                // Uses Java serialization. The handle's class must be loadable here, or
                // ClassNotFoundException ends the load.
                ObjectInputStream ois = new ObjectInputStream( dis );
                // An EOF inside readObject is caught below as IOException, so a truncated handle
                // fails the load. Only an EOF on the flags reaches the outer catch.
                try {
                    accessHandle = (AccessHandle)ois.readObject();
                } catch (IOException ex ) {
                    throw new AccountException( "Unable to read access handle. This may be due to an error in an authentication plugin for userId="+loginName+ " providerId="+providerId, ex );
                } catch( ClassNotFoundException ex ) {
                    throw new AccountException( "Unable to read access handle. This may be due to an error in an authentication plugin for userId="+loginName+ " providerId="+providerId, ex );
                }
            }
            } catch( EOFException ex ) 
            {
                // ignore: old database format will work without the accessHandle.
            }
        }

    private void readBackendCredentials( DataInputStream dis, AccountSettings settings )
            throws AccountException, IOException
        {
        // Count of backend names whose credentials were written to the storage plugin. Without a
        // plugin the names are still read, so the stream stays aligned for readAccessHandle.
        int countBackendsStoredExternaly = dis.readInt();
        if( countBackendsStoredExternaly != 0 && credentialStorage == null )
            {
            TrimmerLog.errorMsg( "Some credentials were stored externaly but the plugin is not available anymore." );
            for( int i=0; i<countBackendsStoredExternaly; i++ )
                dis.readUTF(); // skip backend name
            }
        else if( countBackendsStoredExternaly > 0 )
            {
            try {
                UserCredentialStorage userStorage = credentialStorage.getUserStorage(providerId, loginName);
                for( int i=0; i<countBackendsStoredExternaly; i++ )
                    {
                    String backendName = dis.readUTF();
                    Credential credential = userStorage.loadBackendCredential( backendName );
                    // A null credential also fails this test and aborts the load.
                    if( !(credential instanceof PasswordCredential) )
                        throw new AccountException( "Unable to read credential from plugin "+getPluginClassName()+". Only PasswordCredential is supported." );
                    PasswordCredential pwd = (PasswordCredential)credential;
                    // Externally stored credentials are rebuilt into the in-memory settings, since
                    // the record written to the database omits them.
                    settings.createBackendSettings(backendName,pwd.getName(),pwd.getPassword(),false);
                    }

            } catch (CredentialStorageException ex )
                {
                throw new AccountException( "Error while loading backend credential using plugin "+getPluginClassName(), ex );
                } catch( DataException ex ) {
                throw new AccountException( "Error while loading backend credential.", ex );
                }
            } // end loads backend credentials using plugin
        } // end readbackendCredentials

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Save methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Write into a stream all settings for an account, including credentials.
     * @param dos stream receiving the serialized account.
     */
    public void writeTo (DataOutputStream dos) throws AccountException
        {
        // Make sure the settings reflect current login name and display name (that information is stored outside the accountSettings).
        accountSettings.setLoginName( loginName );
        // Login and display names are held outside accountSettings, so they are copied in before
        // serializing. This changes the live settings too.
        if( accessHandle != null )
            accountSettings.setUserDisplayName( accessHandle.getUserName() );
        else
            accountSettings.setUserDisplayName( loginName );
        
        // Work on a copy so that removing externally stored backends below does not strip
        // credentials from the live settings.
        AccountSettings settings = accountSettings.copy(); // we delete internal credentials, password from the copy to preserve the ones in the account itself.
        // Runs before anything is written. Credentials are already saved in the plugin even if
        // writing the stream fails later.
        List backendCredentialsStoredExternaly = extractExternalBackendCredentials(settings);
        try {
            writeSettingsStream(dos, settings, backendCredentialsStoredExternaly );
        } 
        catch( IOException ex ) 
            {
            Assert.check( false, "Error while serializing account to the database." );
            throw new AccountException( "Internal error: while serializing account to the database.", ex );
            }
        
        }

    /**
     * Extract {@link AccountBackendSettings} external credentials of a given
     * {@link AccountSettings} object and saves them externaly. Also the
     * {@link AccountSettings} object is modified, so no backend settings that
     * were externaly stored will be saved in the database.
     * 
     * @param settings
     *            settings to be stored in the database.
     * @return a list of backend names for which settings has been stored
     *         externaly.
     * @throws AccountException
     */
private List extractExternalBackendCredentials( AccountSettings settings ) throws AccountException
    {
    // Stays empty when there is no credential storage plugin, and writeSettingsStream then writes
    // a count of 0.
    List backendCredentialsStoredExternaly = new ArrayList(10);
    if( credentialStorage != null )
        {
        try {
            UserCredentialStorage userStorage = credentialStorage.getUserStorage(providerId, this.loginName);
    
            if ( userStorage.supportsUserCredentialStorage() )
            {
            }

			// store backend credentials of not-login mode backends
            Iterator itBackends = accountSettings.getBackendSettingsNames();
            while (itBackends.hasNext() )
                {
                String backendName = (String)itBackends.next();
                if( userStorage.supportBackendCredentialStorage(backendName) )
                    {
                    AccountBackendSettings backendSettings = accountSettings.getBackendSettings(backendName);
                    // Backends that use the account login keep their settings in the database
                    // record; their credential comes from the account's access handle.
                    if( backendSettings != null && !backendSettings.isAccountLogin() )
                        {
                        // Call plugin to store the credential
                        userStorage.saveBackendCredential( backendName, backendSettings.getBackendCredential() );
                        // Remove it from settings that will be serialized in the database.
                        settings.removeBackendSettings(backendName);
                        // keep track that settings for that backend were stored on external storage.
                        backendCredentialsStoredExternaly.add( backendName );
                        }
                    }
                }
            } catch( CredentialStorageException ex ) 
                {
                throw new AccountException( "Unable to store backend credential to external storage.", ex );
                }
            catch( DataException ex )
                {
                Assert.check( false, "Unable to remove backend credential from AccountSettings " + ex );
                throw new AccountException( "Internal error: unable to remove backend credential from AccountSettings. This should not occur.", ex );
                }
        } // end if storage
    return backendCredentialsStoredExternaly;
    }

    /**
     * Write settings stream, write both {@link AccountSettings} and
     * {@link AccessHandle}.
     * 
     * @param dos
     * @param settings
     * @param backendCredentialsStoredExternaly
     * @throws IOException
     */
    private void writeSettingsStream( DataOutputStream dos, AccountSettings settings, List backendCredentialsStoredExternaly )
            throws AccountException, IOException
        {
        // format tag
        dos.writeInt( -1973 );
        // version number
        dos.writeInt( 16 );
        
        // The write order must match readSettingsStream: tag, version, settings, count and backend
        // names, then the access handle flags.
        settings.writeObject(dos);
        dos.writeInt( backendCredentialsStoredExternaly.size() );
        Iterator itCreds = backendCredentialsStoredExternaly.iterator();
        while( itCreds.hasNext() )
            {
            String backendName = (String)itCreds.next();
            dos.writeUTF( backendName );
            }
        
        writeAccessHandle(dos);
        }

    /**
     * Save {@link AccessHandle} to a {@link DataOutputStream}.
     * 
     * @param dos
     * @throws AccountException
     * @throws IOException
     */
    private void writeAccessHandle( DataOutputStream dos ) throws AccountException,
            IOException
        {
        // save user credential if possible
        if( credentialStorage != null )
            {
            try {
                UserCredentialStorage userStorage = credentialStorage.getUserStorage(providerId, loginName);
                if ( userStorage.supportsUserCredentialStorage() )
                    {
                    // true means nothing more is written; readAccessHandle asserts that no bytes
                    // follow.
                    dos.writeBoolean( true );
                    userStorage.saveUserCredential(accessHandle);
                    return;
                    }
                } catch (CredentialStorageException ex ) {
                    throw new AccountException( "Error while saving user access handle with plugin "+getPluginClassName(), ex );
                }
            }
        // No plugin or plugin does not support user credential storage - use default calrevik mechanism
        dos.writeBoolean(false);
        // The handle is serialized only when the settings allow saving passwords and a handle
        // exists. Otherwise the reader sees false and skips it.
        boolean savePwd = (accountSettings.isPwdSavingAllowed() && accessHandle!=null );
        dos.writeBoolean(savePwd);
        if( savePwd )
            {
            ObjectOutputStream oos = new ObjectOutputStream( dos );
            oos.writeObject(accessHandle);
            // Closing the ObjectOutputStream also closes dos, so this must stay the last write
            // into the stream.
            oos.close();
            }
        }
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
	/**
	 * Constructs an account from the loaded settings. This is the final method to call.
	 * (do not call before or after) If you are not using it as expected, AssertError can be triggered.
	 * @return new account, not null.
     * @throws AccountException cannot read account settings
	 */
	public Account createAccount() throws AccountException {
        // The login comes from the settings, not the loginName field. The auth cookie is built
        // from the provider id, the token and this login.
        boolean passwordReadOnly = !providerRegistry.isPasswordEditable(providerId); 
        String login = accountSettings.getLoginName();
        UserAccount account = new UserAccount( this.accountId, login,
			providerId, passwordReadOnly, providerRegistry.getProvider(providerId), credentialStorage );
		account.setAccountSettings(accountSettings);
		account.setAuthCookie( new AuthToken( providerId, authToken, login ).getCookie() );
		account.setAccessHandle(accessHandle);
		return account;
	}
	
	//////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////
    /**
     * Add properties used by calreVik client to know if the password is read-only.
     * Also add property about login information.
     */
    private void applySettingsProperties() throws AccountException, IOException, DataException
        {
        // backup properties into the sticky properties
        boolean passwordReadOnly = !providerRegistry.isPasswordEditable(providerId);
        // Stored as the string "true" or "false".
        String stickyPropertyName = "isUserPasswordReadOnly";
        String stickyPropertyValue = String.valueOf( passwordReadOnly );
        try {
            accountSettings.setProp( stickyPropertyName, stickyPropertyValue );
        } catch (DataException ex) {
            TrimmerLog.dumpException(ex);
            throw new AccountException( "Can't modify account settings", ex);
        }
        
        /* Save login name */
        ensureUserNameProperty();
        }

	/**
     * Restore previous login credentials that are stored in the old accountSettings format.
	 * @param settings Will only be modified by this call.
	 */
	private void restoreStoredLogin( AccountSettings settings) throws AccountException {
            // Found credentials to configure the login
            String prevLogin = settings.getLoginName();
            // The password is read and then cleared from the settings, so it is not written back.
            String prevPwd = AccountSettingsAccess.getAccountSetting(settings);
			// after having the password restored, reset the old info in the server settings.
			AccountSettingsAccess.setAccountSetting(settings, null);
			
            // Login is attempted only when both values exist. A rejected login is logged and
            // ignored, leaving accessHandle unchanged. Other authentication errors abort the load.
            if( prevLogin != null && prevPwd != null ) {
	            // Login
                Credential opCred = DataFactory.createPasswordCredential(prevLogin, prevPwd );
                try {
                    AuthenticationProvider provider = providerRegistry.getProvider(providerId);
                    AccessHandle accessHandle = provider.login( opCred );
					this.accessHandle = accessHandle;
                } catch (LoginFailedException ex) {
					TrimmerLog.errorMsg( "Stored user login and password are not valid anymore, they are ignored. Reason:"+ex );
                } catch (AuthenticationException ex) {	
                    throw new AccountException( "Internal or configuration error while login with an old account", ex );
				}
            } // end if account has a password and login

        } // end restoreStoredLogin
        
    /**
     * Add the user name to the persistent properties if it is not there yet.
     * @throws DataException 
     * @throws IOException 
     */
    private void ensureUserNameProperty() throws IOException, DataException
        {
        String userNameKey = "userName";
        // An existing userName is never overwritten, so it keeps the first login name recorded.
        if (accountSettings.getProp(userNameKey) == null )
                accountSettings.setProp( userNameKey, accountSettings.getLoginName() );
        }
    
    private String getPluginClassName()
        {
        // Returns null when there is no plugin, which then appears as "null" in error messages.
        String res = null;
        if(credentialStorage != null )
            res = credentialStorage.getClass().getName();
        return res;
        }
}

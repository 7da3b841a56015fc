/*
 * Keeps the account settings of the current client session together with the user's editable
 * search domain, and gives callers property, backend and domain access to them. BasicClient
 * supplies the session, the login state and the application domain. loadAccount must run before
 * most other calls, since property writes, backend changes and saving all need an account.
 * initDefaults first picks the domain: the one stored under QUERY_DOMAIN, or a new one filled from
 * the application domain. It then fills missing properties with defaults. saveSettings pushes
 * changes to the server, retries once after a session refresh, and rolls back on API errors.
 */
package calrevik.client;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import calrevik.data.AccountBackendSettings;
import calrevik.data.AccountSettings;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.EditableDomain;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApiException;

public class AccountSettingManager {

	/**
	 * Null until loadAccount runs and again after clear; methods that need it either return null
	 * or throw, as each one shows.
	 */
	private AccountSettings account = null;
    private BasicClient client = null;
    /**
     * The domain the user edits. initDefaults sets it, and setDomain replaces its sub-domains in
     * place rather than replacing the object.
     */
    private EditableDomain domain;
    
    public AccountSettingManager(BasicClient clientParam) throws RemoteException {
    	this.client = clientParam;
    }
    
    public void loadAccount(AccountSettings settings, boolean isClusterSupported, 
    		boolean isClirSupported, boolean isWebAssistantSupported) 
    throws DataException, NotBoundException, RemoteException,  
    AccessException, MalformedURLException, ClientException, IOException {
		// Clearing first drops the previous account's domain, so initDefaults reads QUERY_DOMAIN
		// from the new account instead of keeping a stale domain.
		clear();    	
    	this.account = settings;
		initDefaults(isClusterSupported, isClirSupported, isWebAssistantSupported);
    }
    
    public void clear() {
    	this.account = null;
    	this.domain = null;
    }
    
    /**
     * Returns a modifiable clone under the same domain config id, so callers edit a copy. Their
     * changes reach the held domain only through setDomain.
     */
    public EditableDomain getModifiableDomain() {
    	if (this.domain == null) {
    		return null;
    	}
    	return this.domain.getModifiableClone(this.domain.getDomainConfigId());
    }
    
    /**
     * Copies the sub-domains of newDomain into the held domain, then stores the held domain under
     * QUERY_DOMAIN. The object in the account stays the same and only its children change.
     */
    public void setDomain(EditableDomain newDomain) throws DataException, ClientException, 
    RemoteException, RmiApiException, LoginException, NotBoundException, MalformedURLException, IOException {
		client.ensureSession();
		try {
			transferSubDomains(domain, newDomain);
		}
		catch (RemoteException remEx) {
			client.refreshSession();
			client.ensureSession();
			transferSubDomains(domain, newDomain);
		}
		validateSettings();
		account.setProp("QUERY_DOMAIN", domain);
    }
    
	public void createBackendSettings(String backendName, String connectorType, String connectionString) 
	throws DataException,ClientException {
		createBackendSettings(backendName, connectorType, connectionString, false);
	}
    
	public void createBackendSettings(String backendName, String connectorType,
			String connectionString, boolean ocr) 
	throws DataException,ClientException {
		if (account == null) {
			throw new ClientException("No account available. It was expected to be initialized!");
		}
		account.createBackendSettings(backendName, connectorType, connectionString, ocr);
	}

	public boolean isPasswordSavingAllowed() throws ClientException {
		if (account == null) {
			throw new ClientException("No account available. It was expected to be initialized!");
		}
		return account.isPwdSavingAllowed();
	}
	
	public AccountBackendSettings getBackendSettings(String backendName) {
		if (account == null) {
			return null;
		}
		return account.getBackendSettings(backendName);
	}
	
	public void removeBackendSettings(String sBackendName)
	throws RemoteException, LoginException, NotBoundException, AccessException,
	MalformedURLException, ClientException, DataException, IOException {
		if (account == null) {
			throw new ClientException("No account available1 it was expected to be intialized.");
		}
		account.removeBackendSettings(sBackendName);
	}

	public String getPropAsString(String key) throws IOException {
		String returnVal = null;
		Serializable value = getProp(key);
		if (value != null) {
			returnVal = value.toString();
		} 
		return returnVal;
	}
	
	public void setProp(String key, String value) throws DataException {
		if (account != null) {
			account.setProp(key, value);
		} else {
			throw new DataException("No AccountSetting available, it was expected to be intalized!");
		}
	}

	public Serializable getProp(String key) throws IOException {
		if (account == null) {
			return null;
		}
		return account.getProp(key);
	}
	
	public void setProp(String key, Serializable value) throws DataException {
		if (account != null) {
			account.setProp(key, value);
		} else {
			throw new DataException("No AccountSetting available, it was expected to be intalized!");
		}
	}
	
	/**
	 * Sends the settings to the server if the user is logged in and they need saving.
	 */
	public void saveSettings() 
		throws RemoteException, LoginException, NotBoundException, AccessException, 
		MalformedURLException, RmiApiException, ClientException, DataException, IOException {
		if (account != null) {
			if (this.client.isLoggedIn() && account.needsSaving()) {
				try {
					client.getRmiApi().setAccountSettings(account, client.ensureSession());
					account.savingSuccess();
				}
				catch (RemoteException remEx) {
					// After a RemoteException the session is refreshed and the save is retried
					// once. A RemoteException from that retry propagates without rollback.
					try {
						client.refreshSession();
						client.getRmiApi().setAccountSettings(account, client.ensureSession());
						account.savingSuccess();
					}
					catch (RmiApiException apiEx) {
						account.rollback();
						throw apiEx;
					}
				}
				catch (RmiApiException apiEx) {
					// An API error undoes the unsaved changes through rollback before it is
					// rethrown.
					account.rollback();
					throw apiEx;
				}
			}
		} else {
			throw new ClientException("No AccountSetting available, it was expected to be intalized!");
		}	
	}

	private void initDefaults(boolean isClusterSupported, boolean isClirSupported, boolean isWebAssistantSupported) 
		throws DataException, NotBoundException, RemoteException, 
		AccessException, MalformedURLException, ClientException, IOException {

		// An IOException while reading the stored domain is treated like a missing one, so a new
		// domain is built.
		try {
			this.domain = (EditableDomain)getProp("QUERY_DOMAIN");
		}
		catch (IOException ioEx) {
			this.domain = null;
		}
		if (domain == null) {
			DomainConfig domainConfig;
			// A logged-in user gets the DomainConfig tied to the session id, while a guest gets a
			// new standalone config.
			if (client.isLoggedIn()) {
				domainConfig = DomainConfig.getConfig(client.getSession().getId());
			} else {
				domainConfig = DomainConfig.newConfig();
			}
			// The new domain is kept only in the field; it is written to the account under
			// QUERY_DOMAIN only when setDomain runs.
			domain = domainConfig.createNewDomain(client.getLoginName());
			transferSubDomains(domain, client.getApplicationDomain());
		}
		validateSettings();

		// Result display
		setPropIfAbsent("FAVORITE_FILTERING_LEVEL", String.valueOf(0));
		
		// Clusters
		if (isClusterSupported) {
			setPropIfAbsent("ARE_CLUSTERS_DISPLAYED", "true");
			setPropIfAbsent("CLUSTER_RANGE", String.valueOf(1000));
		}
			
		// CLIR
		setPropIfAbsent("SOURCE_LANGUAGE_CLIR_PROP", "english");
	
		if (isClirSupported) {
			setPropIfAbsent("IS_MULTILINGUAL_SEARCH_CLIR_PROP", "true");
		}
		if (isWebAssistantSupported) {
			setPropIfAbsent("WEBASSISTANT_USED", "true");
			setPropIfAbsent("WEBASSISTANT_TARGET_LANGUAGE", "QueryLanguage");
			setPropIfAbsent("WEBASSISTANT_IDIOM_COLOR", "purple");
			setPropIfAbsent("WEBASSISTANT_LEXEME_COLOR", "orange");
			setPropIfAbsent("WEBASSISTANT_KEY_MODIFIER", "4");
			setPropIfAbsent("WEBASSISTANT_CALLING_BUTTON", "1");
		}

		// CSS negociation
		setPropIfAbsent("SCREEN_SIZE", "1024");
		setPropIfAbsent("TEXT_SIZE", "style2.css");
	}

	/**
	 * A property counts as absent only when its string form is null; an empty string counts as
	 * present.
	 */
	private void setPropIfAbsent(String key, String defaultValue) throws IOException, DataException {
		if (getPropAsString(key) == null) {
			setProp(key, defaultValue);
		}	
	}

	private void transferSubDomains(EditableDomain oldDomain, EditableDomain newDomain) 
		throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException 
	{
		// With either domain null, nothing is transferred and no error is raised.
		if (oldDomain == null || newDomain == null) {
			return;
		}
		int nbre = 0;
		
		// The application's own domain is left unchanged.
		if (oldDomain != client.getApplicationDomain()) {
			removeAllSubDomains(oldDomain);
				
			// Adds the new domain's sub-domains to the old domain.
			Enumeration e = newDomain.getSubDomains();
			while ((e != null) && e.hasMoreElements()) {
			   // nbre keeps the new children in their original order: positions 0, 1 and 2 for
			   // three sub-domains.
			   oldDomain.addSubDomainAt((EditableDomain)e.nextElement(), nbre++);
			}
			// After the copy, the held domain becomes both default and root of its config.
			DomainConfig config = oldDomain.getDomainConfig();
			config.setDefaultDomain(oldDomain);
			config.setRootDomain(oldDomain);
		}				
	}
	
	private void removeAllSubDomains(EditableDomain parent) throws DataException {
		// Takes all children and puts them in a vector before removing them.
		Enumeration e = parent.getSubDomains();
		Vector v = new Vector(parent.getSubDomainsCount());
		while (e.hasMoreElements()) {
		   v.addElement(e.nextElement());
		}
	   
		for (int i = 0; i < v.size(); i++) {
			parent.removeSubDomain((Domain)v.elementAt(i));
		}	
	}
	
	private void validateSettings() throws DataException, ClientException, RemoteException, RmiApiException {
	}
}

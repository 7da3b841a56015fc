package calrevik.server.user;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import calrevik.data.Credential;
import calrevik.data.PasswordCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.Logger;
import calrevik.securityapi.LoginFailedException;
import calrevik.securityapi.SecurityFactory;

/**
 * Authenticates users against an LDAP directory.
 */
public class LdapAccountHandler implements UserAuthentication
{
	private String url;
	private String baseDn;
	private String userAttribute;
	private boolean domainMode;
	private String domain;
	private DirContext context;
	private Logger logger;

  /**
   * Creates an LdapAccountHandler. If verify is set, connects to the
   * directory and checks that the top entry can be read.
   *
   * @param host String name or IP of the host server
   * @param dn String The top entry of the directory
   * @param port String port of the LDAP server
   * @param userAttribute String attribute naming the user entry when domainMode is off
   * @param verify boolean connect to the server and read the top entry
   * @param domainMode boolean bind with the (domain qualified) user name instead of a DN
   * @param domain String domain put in front of the user name in domain mode, may be empty
   * @throws AccountException
   */
  public LdapAccountHandler(String host, String dn, String port,
                            String userAttribute, boolean verify, boolean domainMode, String domain)
      throws AccountException
  {
    this.url = "ldap://" + host + ":" + port;
    this.baseDn = dn;
    this.userAttribute = userAttribute;
		this.domainMode = domainMode;
		this.domain = domain;

    Properties props = new Properties();
    props.put(Context.INITIAL_CONTEXT_FACTORY,
              "com.sun.jndi.ldap.LdapCtxFactory");
    props.put(Context.PROVIDER_URL, url);

    try
    {
      // Without verify no connection is opened here and context stays null, so shutdown has
      // nothing to close.
      if (verify)
      {
        context = new InitialDirContext(props);
        Attributes matchAttrs = context.getAttributes(dn);
        if (matchAttrs == null)
          throw new AccountException(
              "Connection with LDAP server [" + url +
              "] has not been established: unable to list main entry [" + dn +
              "]");
      }
    }
    catch (Exception ex)
    {
      // Every failure, including the null-attributes one thrown just above, is wrapped again with
      // the caught text.
      throw new AccountException(
          "Connection with LDAP server [" + url +
          "] has not been established, caught: " + ex, ex);
    }
  }

	/**
	 *
	 * @throws AccountException
	 */
	public void save() throws AccountException
	{
		// nothing to do
	}

	/**
	 *
	 * @throws AccountException
	 */
	public void reload() throws AccountException
	{
		// nothing to do
	}

	/**
	 *
	 * @param s String
	 * @param p Properties
	 * @param l Logger
	 */
	public void init(String s, Properties p, Logger l)
	{
		// login logs through this logger when a bind fails, so init must run before login.
		this.logger = l;
	}

	/**
	 *
	 */
	public void shutdown()
	{
		try
		{
			if (context != null)
			{
				context.close();
				context = null;
			}
		} catch (NamingException nx)
		{
			// don't care, nothing to do if the connection was closed
		}
	}

	/**
	 *
	 * @return boolean
	 */
	public boolean isReadOnly()
	{
		return false;
	}

	/**
	 *
	 * @param credential Credential
	 * @return AccessHandle
	 * @throws LoginFailedException
	 */
	public AccessHandle login(Credential credential) throws LoginFailedException
	{
		if (!(credential instanceof PasswordCredential))
		{
			throw new LoginFailedException("LDAP provider doesn't support non password credentials.");
		}
		PasswordCredential passCred = (PasswordCredential)credential;
    String name = passCred.getName();
    String password = passCred.getPassword();
		// LDAP servers may treat a simple bind with an empty password as an anonymous bind that
		// succeeds, which would let any name log in.
		if (password == null || password.length()==0)
		{
			throw new LoginFailedException("Login failed for user "+name+" - empty password not supported for LDAP");
		}
    Properties props = new Properties();
    props.put(Context.INITIAL_CONTEXT_FACTORY,
        "com.sun.jndi.ldap.LdapCtxFactory");
    props.put(Context.PROVIDER_URL, url);
    props.put(Context.SECURITY_AUTHENTICATION, "simple");
		String userEntry;
		if (domainMode)
		{
			userEntry = name;
			if (domain != null && domain.length()!=0)
				userEntry = domain+"\\"+ userEntry;
		} else
		{
			// For example, attribute "uid", name "u1" and base "dc=x" give "uid=u1,dc=x".
			userEntry = this.userAttribute + "=" + name + "," + this.baseDn;
		}
		props.put(Context.SECURITY_PRINCIPAL, userEntry);
    props.put(Context.SECURITY_CREDENTIALS, password);
		try
		{
			// Creating the context is the password check; it is closed at once and never used
			// afterwards.
			DirContext userContext = new InitialDirContext(props);
			try
			{
				userContext.close();
			} catch (NamingException nx)
			{
				// nothing to do, the bind already succeeded
			}
		}
		catch (NamingException e)
		{
			logger.logTrace("Can't login against LDAP. " +
				"This is an error if LDAP is misconfigured. " +
				"However, this can happen if the user provides wrong credentials or when creating a new " +
				"account (the system check that the account doesn't exist already)." + e.toString());
			throw new LoginFailedException("Login failed for user "+name, e);
		}
		// The key is "ldap=" plus the principal, which extractAccountName later takes apart.
		return SecurityFactory.createAccessHandle(
				createAuthKey(userEntry), passCred.getName(), passCred.getName(), passCred);
	}

	/**
	 *
	 * @param accountName String
	 * @return boolean
	 */
	public boolean isAccountRegistered(String accountName)
	{
		try
		{
			// Registered here only means the key carries the "ldap=" prefix; the directory is not
			// contacted.
			parseAuthKey(accountName);
			return true;
		} catch (AccountException e)
		{
			return false;
		}
	}

	/**
	 *
	 * @param accountName String
	 * @param accessHandle AccessHandle
	 * @return Credential
	 */
	public Credential getDelegatedCredential(String accountName, AccessHandle accessHandle)
	{
		if (accessHandle != null)
		{
			return accessHandle.getCredential();
		}
		return null;
	}

  /**
   * This method throws an exception
   * @param id long
   * @param name String
   * @param passwd String
   * @throws AccountException
   * @return String
   */
  public String createSession(long id, String name, String passwd) throws
      AccountException
  {
    throw new AccountException("LdapAccountHandler does not support the creation of accounts");
  }

  /** This method throws an exception
   * @param authName String
   * @throws AccountException
   */
  public void logout(String authName) throws AccountException
  {
    throw new AccountException("LdapAccountHandler does not support the deletion of accounts");
  }

  /** This method throws an exception
   * @param name String
   * @param passwdOld String
   * @param passwdNew String
   * @throws AccountException
   */
  public void setPassword(String name, String passwdOld, String passwdNew) throws AccountException
  {
    throw new AccountException("LdapAccountHandler does not support the modification of accounts");
  }

	/**
	 *
	 * @param accountkey String
	 * @return String
	 * @throws AccountException
	 */
	public String findLoginName(String accountkey) throws AccountException
	{
		return extractAccountName(accountkey);
	}

	/**
	 *
	 * @return int
	 */
	public int getProviderId()
	{
		return LDAP_PROVIDER;
	}


	/**
	 * parseAuthKey and extractAccountName depend on this exact prefix.
	 */
	private String createAuthKey(String entry)
	{
		return "ldap="+entry;
	}

	private String parseAuthKey(String accountName)
		throws AccountException
	{
		if (!accountName.startsWith("ldap="))
		{
			throw new AccountException("Authentication key: ["+accountName+"] not recognised by LdapAccountHandler");
		}
		return accountName.substring("ldap=".length(),accountName.length());
	}

	private String extractAccountName(String accountName)
		throws AccountException
	{
		String fullName = parseAuthKey(accountName);
		if (domainMode)
		{
			if (domain != null && domain.length()!=0 && domain.length()+1 < fullName.length() &&
					domain.equalsIgnoreCase(fullName.substring(0,domain.length())))
			{
				fullName = fullName.substring(domain.length()+1);
			}
			return fullName;
		} else
		{
			// DN mode returns the text between "attr=" and ",baseDn", for example "uid=u1,dc=x"
			// gives "u1"; if either part is missing, AccountException is thrown.
			String nameToFind = this.userAttribute + "=";
			int startIndex = fullName.indexOf(nameToFind);
			if (startIndex == -1)
			{
				throw new AccountException("LDAP account: [" +fullName+"] not recognised by LdapAccountHandler");
			}
			// The search starts past the attribute name, so the base DN is never matched inside
			// the "attr=" part.
			int endIndex = fullName.indexOf("," + this.baseDn, startIndex + this.userAttribute.length());
			if (endIndex == -1)
			{
				throw new AccountException("LDAP account: [" +fullName+"] not recognised by LdapAccountHandler");
			}
			return fullName.substring(startIndex + this.userAttribute.length() + 1, endIndex);
		}
	}

}

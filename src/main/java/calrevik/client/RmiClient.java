/*
 * Connects a Clerk to the server over Java RMI. The constructor only checks that the registry name
 * resolves and creates the RmiNotifier; doConnect then looks up the RmiApi, logs in for a session
 * and reports the outcome as status codes. The other Clerk hooks forward to the api with that
 * session, so doConnect must succeed before they are called, and search results come back through
 * the notifier. cleanup logs out, drops the session and api, and disposes the notifier.
 */
package calrevik.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.ConnectIOException;
import java.rmi.MarshalException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import calrevik.data.AccountSettings;
import calrevik.data.QueryImpl;
import calrevik.rmiapi.ChangePwdException;
import calrevik.rmiapi.InvalidRmiSessionException;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiSession;

/**
 * RMI/Java dependant implementation of a Clerk.
 * @see Clerk
 */
public class RmiClient extends Clerk
{
	/**
	 * RMI session decroche au cours de doConnect.
	 */
	protected RmiSession session = null;

	/**
	 * Objet RmiApi lu dans la base RMI.
	 */
	protected RmiApi api = null;

	/**
	 * Notifier de resultats RMI
	 */
	protected RmiNotifier notifier = null;

	/**
	 * Nom URL de la base RMI.
	 */
	protected String host = null;
	/**
	 * Counts transient connection errors seen by handleError; retries stop once the count passes
	 * MAX_RETRIES.
	 */
	protected int retryCount = 0;
	protected static final int MAX_RETRIES = 10;

	/** RMI version sent at login. */
	public static final String RMI_VERSION = "CALREVIK_RMI1.16";

	/**
	 * Constructeur
	 * 
	 * @param host d&eacute;signe le serveur RMI.
	 */
	public RmiClient(String host) throws ClientException
	{
		if (host == null) throw new ClientException("host parameter was null!");
		this.host = host;

		// V&eacute;rification : tentative d'obtention de la session.
		try
		{
			// The looked-up object is discarded; this only proves the name resolves, and any
			// failure becomes a ClientException.
			Naming.lookup(this.host);
			notifier = new RmiNotifier(this);
		}
		catch (Exception e)
		{
			System.out.print("Unable to connect to RMI server:" + host + " Caught:" + e);
			e.printStackTrace();
			throw new ClientException("Unable to connect to RMI server:" + host + " Caught:" + e);
		}
		// The client starts disconnected; the real connection is made later in doConnect.
		disconnected = true;
		finalSavingDisabled = true;
	}

	/////////// Clerk methods

	// Errors are reported as status codes, not exceptions.
	@Override
	public DoConnectResult doConnect(
			String userName,
			String password,
			boolean skipStoredQueries,
			boolean forceLogin,
			Properties parameters)
			throws IOException
	{
		try
		{
			// The api is looked up again on each connect; lookup failures are rethrown as
			// IOException.
			api = (RmiApi) Naming.lookup(host);
		}
		catch (MalformedURLException ex1)
		{
			throw new IOException("invalid URL:" + host + " caught:" + ex1);
		}
		catch (NotBoundException e)
		{
			throw new IOException("Unavailable server at:" + host + " caught:" + e);
		}
		DoConnectResult dcr = new DoConnectResult();
		try
		{
			//recuperer la session
			session =
				api.login(
					userName,
					password,
					"askOnce RMI client version:" + RMI_VERSION,
					forceLogin);
		}
		catch (LoginException ex)
		{
			// map the login failure reason to an HTTP-style status
			switch (ex.getReasonId())
			{
				// Login reason ids map to statuses: 1 gives 403, 2 gives 404, 3 gives 406,
				// anything else 500. No session exists in these cases, so the method returns at
				// once.
				case 1 :
					dcr.setStatus(403);
					break;
				case 2 :
					dcr.setStatus(404);
					break;
				case 3 :
					dcr.setStatus(406);
					break;
				case 4 :
					dcr.setStatus(500);
					break;
				default :
					dcr.setStatus(500);
					break;
			}
			return dcr;
		}
		long id = session.getId();
		dcr.setClientUid(id);
		// A negative session id gives status 202. The stored-query scan below runs only when the
		// status equals HTTP_OK.
		if (id < 0)
		{
			dcr.setStatus(202);
		}
		else
		{
			dcr.setStatus(200);
		}

		// r&eacute;cup&eacute;rer les param&egrave;tres utilisateur.
		dcr.setSettings(api.getAccountSettings(session));

		// r&eacute;cup&eacute;rer les domaines
		api.getDomainHierarchy();
		// identify next queryCounter:
		long queryCounter = 0;
		if (!skipStoredQueries && dcr.getStatus() == HTTP_OK)
		{
			long[] qids = api.listStoredQueryIds(session);
			if (qids != null)
			{
				// The next counter is one past the largest stored index: indexes 3 and 7 give 8,
				// and no ids give 0.
				for (int i = 0; i < qids.length; i++)
				{
					long c = QueryImpl.extractQueryIndex(qids[i]);
					if (c >= queryCounter)
					{
						queryCounter = c + 1;
					}
				}
			}
		}
		dcr.setQueryCounter(queryCounter);
		dcr.setMaxQueries(20);
		return dcr;
	}

	@Override
	protected boolean handleError(Exception ex)
	{
		if ((ex instanceof ConnectIOException) || (ex instanceof MarshalException))
		{
			retryCount++;
			// Returning true asks for a retry; with MAX_RETRIES of 10, the eleventh transient
			// error returns false. Any other exception type is never retried.
			if (retryCount > MAX_RETRIES) return false;
			return true;
		}
		return false;
	}

	@Override
	protected void startSearch(QueryControlImpl qc) throws IOException
	{
		if (qc == null) return;
		api.search(qc.getQuery(), notifier, true, session);
	}

	@Override
	protected void stopSearch(QueryControlImpl qc) throws IOException
	{
		if (qc == null) return;
		// The server is asked to stop only when the query is STOPPING or DELETING; other states
		// send nothing.
		if ((qc.getStatus() == QueryControl.STOPPING)
			|| (qc.getStatus() == QueryControl.DELETING))
		{
			api.stopSearch(qc.getQuery().getUid(), session);
		}
	}

	@Override
	protected void deleteSearch(QueryControlImpl qc) throws IOException
	{
		api.deleteStoredQuery(qc.getQuery().getUid(), session);
	}

	@Override
	protected void onReady()
	{
	}

	@Override
	protected void saveQueries(Vector qcis) throws IOException
	{
		for (Enumeration e = qcis.elements(); e.hasMoreElements();)
		{
			QueryControlImpl qci = (QueryControlImpl) e.nextElement();
			api.saveStoredQuery(qci, session);
		}
	}

	@Override
	protected void saveSettings(AccountSettings settings) throws IOException
	{
		try
		{
			api.setAccountSettings(settings, session);
			onSettingsSaved(true);
		}
		catch (RmiApiException e)
		{
			// An invalid session means it has expired, so the clerk exits instead of reporting a
			// failed save.
			if (!(e instanceof InvalidRmiSessionException))
				onSettingsSaved(false);
			else
				setState(STATE_EXITED); // session expired
		}
	}

	@Override
	protected void changePasswordOnServer(String oldPassword, String newPassword) throws IOException
	{
		try
		{
			api.changeAccountPassword(oldPassword, newPassword, session);
			onPasswordSaved(true);
		}
		catch (ChangePwdException e)
		{
			// Only ChangePwdException is reported as a failed change; other exceptions propagate.
			onPasswordSaved(false);
		}
	}

	@Override
	protected void disconnectFromServer() throws IOException
	{
		// Only prepares the logout; the session is closed in cleanup.
		api.prepareLogout(session);
	}

	@Override
	protected void cleanup()
	{
		if (session != null && api != null)
		{
			// Logout errors are swallowed so that the references below are always cleared and the
			// notifier disposed.
			try
			{
				api.logout(session);
			}
			catch (Exception ioe)
			{
			}
		}
		session = null;
		api = null;
		// release resources
		if (notifier != null) notifier.dispose();
		notifier = null;
		super.cleanup();
	}

	/////////// RMI client specific methods

	public void loadStoredQueries(long[] uids) throws IOException
	{
		// Loaded queries are delivered back through the notifier, as search results are.
		api.loadStoredQueries(uids, notifier, session);
	}

}

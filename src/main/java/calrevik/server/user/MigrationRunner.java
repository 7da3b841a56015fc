/*
 * Copies logins, accounts and queries from a source database to a target database. Each side is
 * described by its own properties, from which ProviderFactory builds a connection pool, a
 * query/account store and a login handler. copyData runs in a fixed order: prepare the target,
 * copy every login, then every account, then each account's queries. Each record is read into a
 * small holder object and then written out. Progress goes to property change listeners; only a
 * single query's failure is reported and skipped, while any other failure ends the copy.
 */
package calrevik.server.user;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Copies logins, accounts and queries from a source store to a target store.
 */
public class MigrationRunner
{
	/**
	 * Holds the source connection pool; readAccount and readQuery take raw connections from it for
	 * values the store reads through a connection.
	 */
	private JdbcConnector sourceConfig;
	private SqlAccountStorage sourceQueries;
	private JdbcAccountHandler sourceLogins;
	private JdbcConnector targetConfig;
	private SqlAccountStorage targetQueries;
	private JdbcAccountHandler targetLogins;
	private PropertyChangeSupport changeSupport;

	/**
	 *
	 * @param sourceConfig Properties
	 * @param targetConfig Properties
	 * @throws AccountException
	 */
	public MigrationRunner(Properties sourceConfig, Properties targetConfig) throws AccountException
	{
		loadStores(sourceConfig, targetConfig);
	}

	/**
	 *
	 * @param sourceConfig File
	 * @param targetConfig File
	 * @throws AccountException
	 * @throws IOException
	 */
	public MigrationRunner(File sourceConfig, File targetConfig) throws AccountException, IOException
	{
		Properties sourceProps = new Properties();
		// Both files are loaded before any store is created, so an unreadable target file fails
		// before the source pool is opened.
		sourceProps.load(new FileInputStream(sourceConfig));
		Properties targetProps = new Properties();
		targetProps.load(new FileInputStream(targetConfig));
		loadStores(sourceProps, targetProps);
	}

	/**
	 *
	 * @param sourceConfig Properties
	 * @param targetConfig Properties
	 * @throws AccountException
	 */
	private void loadStores(Properties sourceConfig,Properties targetConfig)
		throws AccountException
	{
		// The source side is built completely before the target side; each store and login handler
		// is bound to its own side's pool.
		this.sourceConfig = ProviderFactory.createConnectionPool(sourceConfig);
		this.sourceQueries = ProviderFactory.createStore(this.sourceConfig,
			sourceConfig);
		this.sourceLogins = ProviderFactory.createStoreAdapter(this.sourceConfig);
		this.targetConfig = ProviderFactory.createConnectionPool(targetConfig);
		this.targetQueries = ProviderFactory.createStore(this.targetConfig,
			targetConfig);
		this.targetLogins = ProviderFactory.createStoreAdapter(this.targetConfig);
	}

	/**
	 *
	 * @return boolean
	 * @throws AccountException
	 */
	public boolean isMigrationNeeded() throws AccountException
	{
		// The target counts as ready if either its login list or its query-store account list can
		// be read; migration is reported as needed only when both throw.
		try
		{
			targetLogins.listAccountIds();
			return false;
		}
		catch (AccountException e1)
		{
			// Something in the target store failed, might be because the tables are not yet created
			// test again with the query store, maybe tables have been created already
			try
			{
				targetQueries.listAccountIds(true);
				return false;
			}
			catch (AccountException e2)
			{
				// Migration is needed, so far we can't read the target stores
				return true;
			}
		}
	}

	/**
	 *
	 * @throws AccountException
	 */
	public void copyData() throws AccountException
	{
		fireChange("beginCreateTables", null);
		// create the table
		targetQueries.commitTransaction();
		targetLogins.reload();
		fireChange("endCreateTables", null);

		fireChange("beginCopyLogins", null);
		// ---------------------------Logins
		long[] loginIds = sourceLogins.listAccountIds();
		fireChange("loginNumber", new Integer(loginIds.length));
		for (int i = 0; i < loginIds.length; i++) {
			fireChange("beginCopyLogin", new Long(loginIds[i]));
			LoginCopy copy = readLogin(loginIds[i]);
			writeLogin(copy);
			fireChange("endCopyLogin", new Long(copy.loginId));
		}
		fireChange("endCopyLogins", null);

		fireChange("beginCopyAccounts", null);
		// ----------------------- the Accounts
		long[] accountIds = sourceQueries.listAccountIds(true);
		fireChange("accountNumber", new Integer(accountIds.length));
		for (int i = 0; i < accountIds.length; i++) {
			fireChange("beginCopyAccount", new Long(accountIds[i]));
			writeAccount(readAccount(accountIds[i]));
			fireChange("endCopyAccount", new Long(accountIds[i]));
		}
		fireChange("endCopyAccounts", null);

		fireChange("beginCopyQueries", null);
			// ---------------------- the Queries
			for (int i = 0; i < accountIds.length; i++) {
				fireChange("beginCopyQueriesAccount", new Long(accountIds[i]));
				long [] queryIds = sourceQueries.listQueryIds(accountIds[i]);
				fireChange("numberQueriesAccount", new Integer(queryIds.length));
				for (int j =0; j< queryIds.length; j++)
				{
					fireChange("beginCopyQuery", new Long(queryIds[j]));
					// Only account errors on a single query are caught and reported; the end event
					// still follows and the next query is copied.
					try{
						writeQuery(readQuery(queryIds[j],accountIds[i]));
					}catch (AccountException ae) {
						fireChange("errorCopyQuery", ae);
					}
					fireChange("endCopyQuery", new Long(queryIds[j]));
				}
				fireChange("endCopyQueriesAccount", new Long(accountIds[i]));
			}
		fireChange("endCopyQueries", null);
	}

	/**
	 *
	 * @param accountId long
	 * @return AccountCopy
	 * @throws AccountException
	 */
	protected AccountCopy readAccount(long accountId)
		throws AccountException
	{
		// The tag argument only selects the package-private constructor, so null is enough.
		AccountCopy ac = new AccountCopy(this,null);

		ac.accountId = accountId;
		try
		{
			// A failure reading the shared flag is wrapped with the account id.
			ac.shared = sourceQueries.isSharedAccount(sourceConfig.getConnection(),accountId);
		}
		catch (SQLException ex)
		{
			throw new AccountException("Can't get SHARED field for account " +
					accountId + ", error=" + ex, ex);
		}
		ac.clientInfo = sourceQueries.loadAccountLock(accountId);
		ac.ownerInfo = sourceQueries.loadAccountSettings(accountId);
		// The flags field carries the source's maximum query count, which writeAccount stores back
		// through saveAccount.
		ac.flags = sourceQueries.getMaxQueries(accountId);
		ac.loginName = sourceQueries.getAccountName(accountId);
		return ac;
	}

	/**
	 *
	 * @param c AccountCopy
	 * @throws AccountException
	 */
	protected void writeAccount(AccountCopy c) throws AccountException
	{
		// The account row is saved first. Settings and lock are written only when the source
		// returned non-null data, so missing blobs leave the target columns untouched.
		targetQueries.saveAccount(
			c.accountId,
			c.shared,
			c.flags,
			c.loginName);
		if (c.ownerInfo != null)
		{
			targetQueries.saveAccountSettings(c.accountId,c.ownerInfo);
		}
		if (c.clientInfo != null)
		{
			targetQueries.saveAccountLock(c.accountId,c.clientInfo);
		}
	}

	/**
	 *
	 * @param queryId long
	 * @param acId long
	 * @return QueryCopy
	 * @throws AccountException
	 */
	protected QueryCopy readQuery(long queryId, long acId)
		throws AccountException
	{
		QueryCopy qc = new QueryCopy(this,null);

		qc.queryId = queryId;
		qc.accountId = acId;
		try
		{
			// The scheduled date may be null; hasQuery records whether one exists so writeQuery
			// only sets a next update date when there is one.
			qc.query = sourceQueries.queryScheduledDate(sourceConfig.getConnection(),queryId);
			qc.queryInfo = sourceQueries.queryQueryInfo(sourceConfig.getConnection(),queryId);
		}
		catch (SQLException ex)
		{
			throw new AccountException("Can't read query or queryInfo for account " +
					acId + " error=" + ex, ex);
		}
		qc.hasQuery = qc.query !=null;
		qc.serializedQuery = sourceQueries.loadQueryBytes(queryId);
		return qc;
	}

	/**
	 *
	 * @param c QueryCopy
	 * @throws AccountException
	 */
	protected void writeQuery(QueryCopy c) throws AccountException
	{
		// The row is written before its next update date is set, so the date is applied to an
		// existing row.
		targetQueries.saveQueryData(
			c.queryId,
			c.serializedQuery,
			c.queryInfo);

			if (c.hasQuery)
			targetQueries.setNextUpdateDate(c.queryId,c.query);

	}

	/**
	 *
	 * @param loginId long
	 * @return LoginCopy
	 * @throws AccountException
	 */
	protected LoginCopy readLogin(long loginId) throws AccountException
	{
		LoginCopy lc = new LoginCopy(this,null);

		lc.loginId = loginId;

		lc.name = sourceLogins.getAccountName(loginId);
		lc.credentials =sourceLogins.getAccountPassword(loginId);

		return lc;
	}

	/**
	 *
	 * @param c LoginCopy
	 * @throws AccountException
	 */
	protected void writeLogin(LoginCopy c) throws AccountException
	{
		// The source login id is kept, so login ids match between the two stores.
		targetLogins.restoreAccount(c.loginId, c.name, c.credentials);
	}

	/**
	 * These getters give subclasses the six stores built by loadStores.
	 */
	protected JdbcConnector getSourceConfig()
	{
		return sourceConfig;
	}

	protected SqlAccountStorage getSourceQueries()
	{
		return sourceQueries;
	}

	protected JdbcAccountHandler getSourceLogins()
	{
		return sourceLogins;
	}

	protected JdbcConnector getTargetConfig()
	{
		return targetConfig;
	}

	protected SqlAccountStorage getTargetQueries()
	{
		return targetQueries;
	}

	protected JdbcAccountHandler getTargetLogins()
	{
		return targetLogins;
	}

	public void addChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removeChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.removePropertyChangeListener(listener);
	}

	private void fireChange(String property, Object value)
	{
		if (changeSupport != null)
		{
			// Null old value, so events with a null payload such as endCopyLogins are still
			// delivered to listeners.
			changeSupport.firePropertyChange(property, null, value);
		}
	}
}

package calrevik.server.user;

/**
 * Holds a copy of an account's data while it is moved from the source
 * store to the target store by MigrationRunner.
 */
class AccountCopy
{

  long accountId;
  boolean shared;
  byte [] clientInfo;
	byte [] ownerInfo;
	int flags;
	String loginName;
	final MigrationRunner migration;

	private AccountCopy(MigrationRunner mr)
	{
		migration = mr;
	}

	/**
	 * The tag only selects this overload and is never read, so callers pass null.
	 */
	AccountCopy(MigrationRunner mr, AccessTag tag)
	{
		this(mr);
	}
}

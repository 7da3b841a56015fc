package calrevik.server.user;

/**
 * Holds a copy of a login's data while it is moved from the source
 * store to the target store by MigrationRunner.
 */
class LoginCopy
{
	long loginId;
	String name;
	String credentials;
	final MigrationRunner migration;

	/**
	 * Creates a LoginCopy associated with a given MigrationRunner
	 * @param mr MigrationRunner
	 */
	private LoginCopy(MigrationRunner mr)
	{
		migration = mr;
	}

	/**
	 * The tag only selects this overload and is never read, so callers pass null.
	 */
	LoginCopy(MigrationRunner mr, AccessTag tag)
	{
		this(mr);
	}
}

package calrevik.server.user;

import java.util.Date;

/**
 * Holds a copy of a query's data while it is moved from the source
 * store to the target store by MigrationRunner.
 */
class QueryCopy
{
	long queryId;
  long accountId;
  boolean hasQuery;
  Date query;
  byte [] serializedQuery;
	byte [] queryInfo;
	final MigrationRunner migration;

	private QueryCopy(MigrationRunner mr)
	{
		migration = mr;
	}

	/**
	 * The tag only selects this overload and is never read, so callers pass null.
	 */
	QueryCopy(MigrationRunner mr, AccessTag tag)
	{
		this(mr);
	}
}

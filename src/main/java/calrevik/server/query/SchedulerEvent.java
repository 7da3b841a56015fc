/*
 * Message put on QueryScheduler's event queue: a type of START, END, UPDATE or SHUTDOWN and, for
 * UPDATE only, the id of the finished query.
 */
package calrevik.server.query;


class SchedulerEvent
{
	public static final int START = 0;
	public static final int END = 1;
	public static final int UPDATE = 2;
	public static final int SHUTDOWN = 3;

	private int type;
	private long queryId;

	final QueryScheduler manager;


public SchedulerEvent(QueryScheduler scheduler, int eventType)
{
	manager = scheduler;
	type = START;
	queryId = 0;

	type = eventType;
}

		
public int getType()
{
	return type;
}


public void setQueryId(long uid)
{
	queryId = uid;
}


public long getQueryId()
{
	return queryId;
}

}

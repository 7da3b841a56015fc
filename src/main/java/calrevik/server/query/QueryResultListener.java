/*
 * Callback contract for query results: a titled batch of facts, the end of a search, and a status
 * event tied to a sheet title.
 */
package calrevik.server.query;

import java.util.Vector;

import calrevik.data.CalrevikEvent;
import calrevik.server.QueryContext;


public interface QueryResultListener
{
	

public void receiving(QueryContext context, String title,
																						Vector facts);


public void searchCompleted(QueryContext context);


public void status(QueryContext context, String sheetTitle,
																										CalrevikEvent faultEvent);
}

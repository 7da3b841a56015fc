/*
 * Holds the outcome of one query run: the wrapper name, elapsed time, an optional success message,
 * a list of WrapperTestError entries, and, when one was given, the WrapperRunner whose last
 * results and events it turns into text on demand. Code in the package builds it, adds errors and
 * sets the message, while readers get a copy of the error list and text renderings. The format
 * methods read the runner's state at call time, so they show whatever that runner last held.
 */
package calrevik.adapter.tool.tester;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import calrevik.adapter.tool.WrapperRunner;
import calrevik.data.CalrevikEvent;

/**
 * Status of a query execution.
 */
public final class Status {

	/**
	 * Only addError fills this list, and getErrors hands out a clone, so callers cannot change it.
	 */
	private ArrayList errors = new ArrayList();

	/**
	 * Null when built with the name-only constructor; both format methods then return an empty
	 * string.
	 */
	private WrapperRunner runner;

	private String wrapperName;

	private String message;

	private long timeSpent;
	
	public Status(String wrapperName){
		// No runner and zero time, as used for profiler runs and failed initialisation.
		this(null,wrapperName,0);
	}

	public Status(WrapperRunner runner, String wrapperName, long timeSpent){
		this.runner = runner;
		this.wrapperName = wrapperName;
		this.timeSpent = timeSpent;
	}

	protected void addError(WrapperTestError error) {
		errors.add(error);
	}

	protected void setMessage(String m){
		message = m;		
	}

	public WrapperRunner getWrapperRunner(){
		return runner;
	}
	
	public String getFormattedResult(){
		StringBuffer buf = new StringBuffer();
		if (runner != null && runner.getLastSearchResults() != null && runner.getLastSearchResults().size() != 0) {
			Vector results = runner.getLastSearchResults();
			// formats (max 50 results)
			for (int i = 0; i < Math.min(results.size(), 50); i++) {
				buf.append(i + 1).append(": ").append(results.elementAt(i))
						.append("\n");
			}
		}else{
			return "";
		}
		return buf.toString();
	}

	public String getFormattedEvents(){
		StringBuffer buf = new StringBuffer();
		// Unlike results, every event is printed; each element is cast to CalrevikEvent before it
		// is appended.
		if (runner != null && runner.getLastEvents() != null) {
			Iterator results = runner.getLastEvents();
			// formats all events
			while (results.hasNext()) {
				buf.append((CalrevikEvent)results.next()).append("\n");
			}
		}else{
			return "";
		}
		return buf.toString();
	}

	public List getErrors() {
		// The clone is a new list holding the same error objects, so adding or removing entries
		// there leaves this status unchanged.
		return (List)errors.clone();
	}
	
	public String getMessage(){
		return message;
	}

	public String getWrapperName() {
		return wrapperName;
	}

	public long getTimeSpent() {
		return timeSpent;
	}

	@Override
	public String toString() {

		StringBuffer buf = new StringBuffer();
		buf.append("Wrapper name=" + wrapperName);
		buf.append("\nTime spent=" + timeSpent);
		buf.append("\nSuccess message=" + message);
		buf.append("\nErrors=");
		// Errors built without a stack return a null trace, which concatenation prints as "null".
		for (int i = 0; i < errors.size(); i++) {
			WrapperTestError error = (WrapperTestError) errors.get(i);
			buf.append("  error " + i);
			buf.append("\n    status=" + error.getStatus());
			buf.append("\n    message=" + error.getMessage());
			buf.append("\n    stacktrace=" + error.getTrace());
		}
		buf.append("\n");
		return buf.toString();
	}

}

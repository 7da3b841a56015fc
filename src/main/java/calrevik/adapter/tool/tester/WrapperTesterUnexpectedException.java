/*
 * Reports a Throwable caught when the query arguments expected none, as ERROR_STATUS; getMessage
 * returns the cause's message, which may be null, and getTrace prints the full stack into a
 * string.
 */
package calrevik.adapter.tool.tester;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An exception occured, but it is not expected, according to
 * query arguments.
 *
 */
class WrapperTesterUnexpectedException implements
		WrapperTestError {

	private Throwable cause;
	
	public WrapperTesterUnexpectedException(Throwable cause){
		this.cause = cause;
	}
	
	public int getStatus() {
		return WrapperTestError.ERROR_STATUS;
	}

	public String getMessage() {
		return cause.getMessage();
	}

	public String getTrace() {
		StringWriter writer  = new StringWriter();
		cause.printStackTrace(new PrintWriter(writer));
		return writer.toString();		
	}

}

/*
 * Wraps a Throwable thrown while building a runner or profiler and reports it as an ERROR_STATUS
 * entry, using the cause's own message and its stack trace rendered to text.
 */
package calrevik.adapter.tool.tester;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wrapper error on initialization.
 * 
 */
class WrapperTesterInitError implements WrapperTestError {

	private Throwable cause;
	
	public WrapperTesterInitError(Throwable exception){
		this.cause = exception;
	}
	
	public int getStatus() {
		return WrapperTestError.ERROR_STATUS;
	}

	public String getMessage() {
		return cause.getMessage();
	}

	public String getTrace() {
		StringWriter writer = new StringWriter();
		cause.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

}

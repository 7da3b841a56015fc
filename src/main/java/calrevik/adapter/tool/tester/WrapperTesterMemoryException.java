/*
 * Records a memory test that ended in a Throwable as an ERROR_STATUS entry; the trace is the
 * cause's printed stack.
 */
package calrevik.adapter.tool.tester;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The memory test failed with an exception.
 *
 */
class WrapperTesterMemoryException implements
		WrapperTestError {

	private Throwable cause;
	
	public WrapperTesterMemoryException(Throwable cause){
		this.cause = cause;
	}
	
	public int getStatus() {
		return WrapperTestError.ERROR_STATUS;
	}

	public String getMessage() {
		// Concatenating the cause uses its toString, so the class name precedes its message; the
		// text points at the -f option for dumping measurements.
		return "Memory test failed with message : " + cause + ". To have full detail of memory evolution, use option '" + "-f" + " filename' to dump the memory measurement into a file.";
	}

	public String getTrace() {
		StringWriter writer  = new StringWriter();
		cause.printStackTrace(new PrintWriter(writer));
		return writer.toString();		
	}

}

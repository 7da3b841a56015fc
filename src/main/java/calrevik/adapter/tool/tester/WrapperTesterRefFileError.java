/*
 * Reports an exception raised while writing the result file, reading the reference file or diffing
 * them, as ERROR_STATUS, apart from a plain mismatch; the message carries the cause's toString and
 * the trace its stack.
 */
package calrevik.adapter.tool.tester;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An error occurred while comparing the results to the reference file.
 */
class WrapperTesterRefFileError implements WrapperTestError {

	private Exception cause;

	public WrapperTesterRefFileError(Exception cause) {
		this.cause = cause;
	}

	public int getStatus() {
		return WrapperTestError.ERROR_STATUS;
	}

	public String getMessage() {
		return "Error while comparing results to reference file : "
				+ cause.toString();
	}

	public String getTrace() {
		StringWriter writer = new StringWriter();
		cause.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

}

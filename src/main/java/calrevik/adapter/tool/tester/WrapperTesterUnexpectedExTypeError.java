package calrevik.adapter.tool.tester;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An exception occurs, but it is not the expected exception type
 */
class WrapperTesterUnexpectedExTypeError implements
		WrapperTestError {

	private String expectedType;
	
	private Throwable cause;
	
	private String caughtType;
	
	/**
	 * @param caughtType caught exception type
	 * @param expectedType expected exception type
	 * @param cause the caught exception
	 */
	public WrapperTesterUnexpectedExTypeError(String caughtType, String expectedType, Throwable cause) {
		this.expectedType = expectedType;
		this.cause = cause;
		this.caughtType = caughtType;
	}
	
	public int getStatus() {
		return WrapperTestError.ERROR_STATUS;
	}

	public String getMessage() {
		return cause.getMessage();
	}

	/**
	 * The mismatch explanation is in the trace; getMessage returns only the cause's message.
	 * Reported as an error, while a message mismatch is a failure.
	 */
	public String getTrace() {
		StringWriter writer = new StringWriter();
		cause.printStackTrace(new PrintWriter(writer));
		return "FAILED because expected exception type(" + this.expectedType + ") is different from the catched exception(" + caughtType + ")\n" + writer.toString();
	}

}

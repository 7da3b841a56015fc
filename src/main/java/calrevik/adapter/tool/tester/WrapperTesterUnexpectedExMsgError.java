package calrevik.adapter.tool.tester;

/**
 * An exception occurs, but it is not the expected message
 */
class WrapperTesterUnexpectedExMsgError implements
		WrapperTestError {

	private Throwable cause;
	
	private String expectedMessage;
	
	/**
	 * @param caught the caught message 
	 * @param expected the expected message 
	 * @param cause the caught exception
	 */
	public WrapperTesterUnexpectedExMsgError(String caught, String expected, Throwable cause){
		this.cause = cause;
		this.expectedMessage = expected;
	}
	
	public int getStatus() {
		return WrapperTestError.FAILURE_STATUS;
	}

	public String getMessage() {
		return "exception with msg='" + cause.getMessage() + "' catched, but a message containing '" + this.expectedMessage + "' is expected (else remove/update -ExMsg in query args).\n";
	}

	public String getTrace() {
		return null;
	}

}

package calrevik.adapter.tool.tester;

/**
 * No exception and one is expected (because command line contains -ExType argument)
 */
class WrapperTesterExpectException implements WrapperTestError {

	
	/**
	 * Neither argument is stored, so getMessage returns the same text for every instance.
	 */
	public WrapperTesterExpectException(String expectedExceptionType, String expectedExceptionMsg){
	}
	
	public int getStatus() {
		return WrapperTestError.FAILURE_STATUS;
	}

	public String getMessage() {
		return "no exception catched, but an exception is expected(else remove -ExType in query args).\n";
	}

	public String getTrace() {
		return null;
	}

}

package calrevik.adapter.tool.tester;

/**
 * Result are empty, and it is not expected (because command line does not contain -empty option)
 */
class WrapperTesterEmptyUnexpected implements WrapperTestError {

	/**
	 * Carries no state; the fixed message describes the whole condition.
	 */
	public WrapperTesterEmptyUnexpected(){
	}
	
	public int getStatus() {
		return WrapperTestError.FAILURE_STATUS;
	}

	public String getMessage() {
		return "no results found, but some results were expected (else put -empty in query args).\n";
	}

	public String getTrace() {
		return null;
	}

}

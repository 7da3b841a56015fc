package calrevik.adapter.tool.tester;

/**
 * Result are not empty, and that is not expected (because command line contains -empty arg)
 */
class WrapperTesterEmptyExpected implements WrapperTestError {

	/**
	 * SingleQueryRunner builds this only when the result count is above zero.
	 */
	private int resultCount;
	
	public WrapperTesterEmptyExpected(int results){
		resultCount = results;
	}
	
	public int getStatus() {
		return WrapperTestError.FAILURE_STATUS;
	}

	public String getMessage() {
		return "found "+resultCount+" results, but no result were expected (with option -empty in query args).";
	}

	public String getTrace() {
		return null;
	}

}

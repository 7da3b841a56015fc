package calrevik.adapter.tool.tester;

/**
 * An error of status.
 */
public interface WrapperTestError {
		
	/**
	 * Failures mark results that missed the test's expectations; errors carry a thrown exception.
	 */
	public static final int FAILURE_STATUS = 0;
			
	public static final int ERROR_STATUS = 1;
	
	public static final int NONE = -1;
	
	/**
	 * Returns the status of this error, 
	 * either FAILURE_STATUS or ERROR_STATUS
	 */
	public int getStatus();
	
	/**
	 * Returns a message describing this error
	 */
	public String getMessage();
	
	/**
	 * Returns a stacktrace of this error, that is useful at debug time
	 */ 
	public String getTrace();
}

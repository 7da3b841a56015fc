package calrevik.data;

/**
 * <P>
 * An exception when data is no longer available.
 * </P>
 *
 */
public class DataAccessException extends Exception {

	/**
	 * Carries only a message; there is no constructor taking a cause.
	 */
	public DataAccessException(String msg) {
		super(msg);
	}

}

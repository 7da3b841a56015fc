package calrevik.data;

/**
 * <P>
 * An exception when the data state is out of date.
 * </P>
 *
 */
public class DataStateException extends Exception {

	/**
	 * Carries only a message; there is no constructor taking a cause.
	 */
	public DataStateException(String msg) {
		super(msg);
	}

}

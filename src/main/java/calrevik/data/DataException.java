package calrevik.data;

/**
 * <P>
 * An exception raised when data objects can not be created, read, modified
 * or navigated as requested.
 * </P>
 *
 */
public class DataException extends Exception {

	public DataException(String msg) {
		super(msg);
	}

	public DataException(String msg, Throwable cause) {
		super(msg, cause);
	}

}

package calrevik.server.control;

/**
 * <p>This class is used for server start up error</p>
 */
public class ServerStartException extends Exception {
	/**
	 * Carries only a message. ServerStartUp exits with status 1 when the monitor throws it, and
	 * prints nothing itself.
	 */
	public ServerStartException(String mes) {
		super(mes);
	}
}

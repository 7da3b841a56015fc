package calrevik.rmiapi;

/**
 * Thrown when the server refuses to change the password of an account.
 * The reason is 1 for a wrong old password or a database problem, 3 for
 * insufficient permissions.
 */
public class ChangePwdException extends Exception {
    private int reason;

    public ChangePwdException(String message, int reason) {
        super(message);
        this.reason = reason;
    }
}

package calrevik.adapter.serverapi.embedded;

/**
 * This exception is thrown to communicate a problem with respect to the
 * data shipping functionality.
 *
 */
public class EmbeddedException extends Exception {
    
    // id of the exception
    protected int id_ = 0;

    // reason for the exception
    protected String reason_ = "";

    // defined exception id's
    public static final int PRODUCTION = 0;
    /**
     * Ids run from 0 to 3 and match the cases in describeId. A new id needs a case there, or its
     * message reads UNKNOWN.
     */
    public static final int QUERY = 1;
    public static final int RECOVER = 2;
    public static final int TRANSMISSION = 3;
 
    public EmbeddedException(int id, String reason) {
	    // describeId is static so it can run inside the super() argument. An unknown id shows
	    // "UNKNOWN" in the message, while getId() still returns the raw id.
	    super("Embedded error of type [" + describeId(id) +"] with message [" + reason + "]");
        this.id_ = id;
        this.reason_ = reason;
    }
    
    public int getId() {
        return id_;
    }

    public String getReason() {
        return reason_;
    }

    private static String describeId( int id ) {
        String idStr;

        switch (id) {
        case PRODUCTION:
            idStr = "PRODUCTION";
	        break;
        case QUERY:
            idStr = "QUERY";
	        break;
        case RECOVER:
            idStr = "RECOVER";
	        break;
        case TRANSMISSION:
            idStr = "TRANSMISSION";
	        break;
        default:
            idStr = "UNKNOWN";
        }
        return idStr;
    }
}

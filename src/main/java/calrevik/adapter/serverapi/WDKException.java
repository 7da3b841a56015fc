/*
 * Checked exception for a configuration property problem that keeps the property name and, from
 * the two-argument constructor, the caller's own message apart from the combined exception text.
 */
package calrevik.adapter.serverapi;

/**
 * If a property is missing in config, throw an exception...
 *
 */
public class WDKException
    extends Exception {

    private String property = null;
    /**
     * Stays null when the one-argument constructor is used.
     */
    private String customMsg = null;

    public WDKException(String property) {
        super("Can't find property [" + property + "]");
        this.property = property;
    }

    public WDKException(String msg, String property) {
        // For example, ("Bad value", "port") gives "Bad value[port]", while a null property leaves
        // the message as given.
        super(msg + (property != null ? "[" + property + "]" : ""));
        this.property = property;
        this.customMsg = msg;
    }

    public String getCustomMsg() {
        return this.customMsg;
    }

    public String getProperty() {
        return property;
    }
}

package calrevik.util.report;

/**
 * Finds the parts of a parsed RTL template that a
 * <code>calrevik.util.ReportWriter</code> is built from. The tree itself
 * (the trigger) holds the general header and footer.
 */
public class ReportTree implements NodeConstants {

    /**
     * @return the block written for each result
     */
    public static Node2 getRefiner(Node2 tree) {
        return find(tree, RESULT);
    }

    /**
     * @return the separator written between two results, or null
     */
    public static Node2 getGrabber(Node2 tree) {
        return find(tree, SEP_RESULT);
    }

    /**
     * @return the block of the result block written for each attribute, or null
     */
    public static Node2 getPicker(Node2 tree) {
        Node2 n = find(tree, ALL_ATTRIBUTES);
        if (n == null) {
            n = find(tree, EXCLUDE_ATTRIBUTES);
        }
        if (n == null) {
            n = find(tree, REMAINING_ATTRIBUTES);
        }
        return n;
    }

    /**
     * @return the locale the template names, or null
     */
    public static String getLocale(Node2 tree) {
        Node2 n = find(tree, LOCALE);
        return (n == null) ? null : n.getText();
    }

    /**
     * @return the first node of the given type under <code>n</code>, in
     * depth-first order, or null
     */
    static Node2 find(Node2 n, int type) {
        if (n.getType() == type) {
            return n;
        }
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            Node2 found = find(n.jjtGetChild(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

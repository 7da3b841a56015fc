package calrevik.util.report;

/**
 * A node of a parsed RTL template.
 */
public interface Node2 {
    /** Adds <code>child</code> as the child number <code>i</code>. */
    public void jjtAddChild(Node2 child, int i);

    public Node2 jjtGetChild(int i);

    public int jjtGetNumChildren();

    /** The node type, one of <code>NodeConstants</code>; 0 for a node without one. */
    public int getType();

    /** The text of the node: the html text, or the attribute or locale name. */
    public String getText();

    /** Prints the tree under this node, each level indented one more space. */
    public void dump(String prefix);
}

/*
 * Holds one node of a parsed report template: TreeState calls jjtAddChild while closing a scope,
 * filling children from the highest index down, so the first call sizes the array to the final
 * child count. The type set by setValue is what ReportTree matches on, and dump prints the subtree
 * one space deeper per level.
 */
package calrevik.util.report;

/**
 * The node built by the <code>ReportParser</code>.
 */
public class ReportNode implements Node2 {
    protected Node2[] children;
    protected int id;
    protected String name;
    protected String text;
    protected int type;

    public ReportNode(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String text, int type) {
        this.text = text;
        this.type = type;
    }

    /**
     * Grows the array to i + 1 when i lies beyond it, keeping the existing children; unfilled
     * slots stay null and are still counted by jjtGetNumChildren.
     */
    public void jjtAddChild(Node2 child, int i) {
        if (children == null) {
            children = new Node2[i + 1];
        } else if (i >= children.length) {
            Node2[] c = new Node2[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = child;
    }

    public Node2 jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        return (children == null) ? 0 : children.length;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * A named node prints its name; otherwise type 5 with text "x" prints "5: x".
     */
    public String toString() {
        if (name != null) {
            return name;
        }
        return type + ": " + text;
    }

    public void dump(String prefix) {
        System.out.println(prefix + toString());
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            children[i].dump(prefix + " ");
        }
    }
}

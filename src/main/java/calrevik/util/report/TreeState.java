package calrevik.util.report;

import java.util.Stack;

/**
 * The stack of nodes the <code>ReportParser</code> builds its tree on: a
 * node closed in a scope takes as children the nodes pushed since the
 * scope was opened.
 */
public class TreeState {
    private Stack nodes = new Stack();
    private Stack marks = new Stack();
    /** the stack size when the current scope was opened */
    private int mark = 0;

    public TreeState() {
    }

    public Node2 popNode() {
        return (Node2) nodes.pop();
    }

    public void openNodeScope(Node2 n) {
        marks.push(Integer.valueOf(mark));
        mark = nodes.size();
    }

    /**
     * Throws away the nodes of the scope of <code>n</code>.
     */
    public void clearNodeScope(Node2 n) {
        while (nodes.size() > mark) {
            popNode();
        }
        mark = ((Integer) marks.pop()).intValue();
    }

    /**
     * Closes the scope of <code>n</code>: its nodes become the children of
     * <code>n</code>, which is pushed in their place.
     */
    public void closeNodeScope(Node2 n, boolean condition) {
        if (condition) {
            int arity = nodes.size() - mark;
            mark = ((Integer) marks.pop()).intValue();
            while (arity-- > 0) {
                n.jjtAddChild(popNode(), arity);
            }
            nodes.push(n);
        } else {
            mark = ((Integer) marks.pop()).intValue();
        }
    }
}

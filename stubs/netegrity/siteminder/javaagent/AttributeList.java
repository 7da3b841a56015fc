/*
 * Stand-in for netegrity.siteminder.javaagent.AttributeList of SiteMinder's agent API (served by no package
 * registry): the attributes the agent API hands back.
 */
package netegrity.siteminder.javaagent;

import java.util.Enumeration;
import java.util.Vector;

public class AttributeList {
    private Vector attributes = new Vector();

    public AttributeList() {
    }

    public Enumeration attributes() {
        return attributes.elements();
    }

    void addAttribute(int id, String value) {
        attributes.addElement(new Attribute(id, value.getBytes()));
    }
}

/*
 * Stand-in for netegrity.siteminder.javaagent.Attribute of SiteMinder's agent API (served by no package registry):
 * an attribute id and its value.
 */
package netegrity.siteminder.javaagent;

public class Attribute {
    public int id;
    public byte[] value;

    Attribute(int id, byte[] value) {
        this.id = id;
        this.value = value;
    }
}

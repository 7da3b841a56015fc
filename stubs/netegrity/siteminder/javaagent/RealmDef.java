/*
 * Stand-in for netegrity.siteminder.javaagent.RealmDef of SiteMinder's agent API (served by no package registry):
 * the realm a protected resource belongs to, filled by isProtected and handed back to authorize.
 */
package netegrity.siteminder.javaagent;

public class RealmDef {
    public RealmDef() {
    }
}

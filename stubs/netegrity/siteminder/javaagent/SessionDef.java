/*
 * Stand-in for netegrity.siteminder.javaagent.SessionDef of SiteMinder's agent API (served by no package registry):
 * a SiteMinder session, filled by the caller from the attributes of a decoded token.
 */
package netegrity.siteminder.javaagent;

public class SessionDef {
    public int reason;
    public int idleTimeout;
    public int maxTimeout;
    public int currentServerTime;
    public int sessionStartTime;
    public int sessionLastTime;
    public String id;
    public String spec;

    public SessionDef() {
    }
}

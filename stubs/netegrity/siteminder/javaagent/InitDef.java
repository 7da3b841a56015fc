/*
 * Stand-in for netegrity.siteminder.javaagent.InitDef of SiteMinder's agent API (served by no package registry):
 * the agent's name and shared secret and the policy server it connects to.
 */
package netegrity.siteminder.javaagent;

public class InitDef {
    String agentName;
    String sharedSecret;
    boolean failover;
    ServerDef server;

    public InitDef(String agentName, String sharedSecret, boolean failover, ServerDef server) {
        this.agentName = agentName;
        this.sharedSecret = sharedSecret;
        this.failover = failover;
        this.server = server;
    }
}

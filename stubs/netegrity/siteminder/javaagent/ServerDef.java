/*
 * Stand-in for netegrity.siteminder.javaagent.ServerDef of SiteMinder's agent API (served by no package registry):
 * the address of a policy server and its connection settings.
 */
package netegrity.siteminder.javaagent;

public class ServerDef {
    public String serverIpAddress;
    public int connectionMin;
    public int connectionMax;
    public int connectionStep;
    public int timeout;
    public int authenticationPort;
    public int authorizationPort;
    public int accountingPort;

    public ServerDef() {
    }
}

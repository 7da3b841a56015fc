/*
 * Stand-in for netegrity.siteminder.javaagent.ResourceContextDef of SiteMinder's agent API (served by no package
 * registry): the agent, server, resource and action a request is about.
 */
package netegrity.siteminder.javaagent;

public class ResourceContextDef {
    String agent;
    String server;
    String resource;
    String action;

    public ResourceContextDef(String agent, String server, String resource, String action) {
        this.agent = agent;
        this.server = server;
        this.resource = resource;
        this.action = action;
    }
}

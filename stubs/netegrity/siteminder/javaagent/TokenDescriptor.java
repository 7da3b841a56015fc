/*
 * Stand-in for netegrity.siteminder.javaagent.TokenDescriptor of SiteMinder's agent API (served by no package
 * registry): the version of a session token and whether it comes from a third party.
 */
package netegrity.siteminder.javaagent;

public class TokenDescriptor {
    int version;
    boolean thirdParty;

    public TokenDescriptor(int version, boolean thirdParty) {
        this.version = version;
        this.thirdParty = thirdParty;
    }
}

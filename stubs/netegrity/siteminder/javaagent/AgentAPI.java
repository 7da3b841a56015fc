/*
 * Stand-in for netegrity.siteminder.javaagent.AgentAPI, the agent API of Netegrity (CA) SiteMinder
 * (smjavaagentapi.jar, served by no package registry). SiteMinder is a sign-in service and is not rebuilt here:
 * this stand-in only lets the SiteMinder authentication provider run against a "policy server" on this machine.
 * That policy server is a properties file named by the system property netegrity.siteminder.policy, read by init:
 *
 *     agent.<agent name>=<shared secret>      the agents allowed to connect
 *     session.<SMSESSION value>=<user name>   the SiteMinder sessions it has opened
 *     user.<user name>=<user DN>              the users it authorizes
 *
 * It refuses by default: init fails when no such file is named or the policy server address is not one of this
 * machine, or the agent name and secret are not listed; a token that is not a listed session does not decode, and
 * a session whose user is not listed is not authorized. The ports of the ServerDef are not used.
 */
package netegrity.siteminder.javaagent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Properties;

public class AgentAPI {
    private static final int SUCCESS = 0;
    private static final int FAILURE = -1;
    private static final int YES = 1;
    private static final int NO = 2;

    // the policy of the policy server, null when not connected
    private Properties policy;

    public AgentAPI() {
    }

    /**
     * Connects the agent to its policy server: 0 on success, -1 otherwise.
     */
    public int init(InitDef initDef) {
        policy = null;
        String file = System.getProperty("netegrity.siteminder.policy");
        if (file == null || !isOfThisMachine(initDef.server.serverIpAddress))
            return FAILURE;
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return FAILURE;
        }
        String secret = p.getProperty("agent." + initDef.agentName);
        if (secret == null || !secret.equals(initDef.sharedSecret))
            return FAILURE;
        policy = p;
        return SUCCESS;
    }

    public int unInit() {
        policy = null;
        return SUCCESS;
    }

    /**
     * Whether the resource is protected: every resource of a connected agent is (1); -1 when not connected.
     */
    public int isProtected(String agentIp, ResourceContextDef resourceContext, RealmDef realm) {
        // Every resource of a connected agent counts as protected here, and the realm is left
        // unfilled; the real agent API asks the policy server's rules for each resource.
        return policy == null ? FAILURE : YES;
    }

    /**
     * Decodes a SiteMinder session token into the attributes of its session: 0 when the token is a session of the
     * policy server, -1 otherwise.
     */
    public int decodeSSOToken(String token, TokenDescriptor tokenDescriptor, AttributeList attributes,
            boolean returnAttributes, StringBuffer updatedToken) {
        // The token descriptor and updatedToken are never touched in this stub, unlike the real
        // agent API, which fills the descriptor from the token.
        String user = (policy == null || token == null) ? null : policy.getProperty("session." + token);
        if (user == null)
            return FAILURE;
        if (returnAttributes) {
            attributes.addAttribute(218, user);           // user name
            String dn = policy.getProperty("user." + user);
            if (dn != null)
                attributes.addAttribute(210, dn);         // user DN
            attributes.addAttribute(208, user);           // universal id
            attributes.addAttribute(205, token);          // session id
            attributes.addAttribute(209, token);          // session spec
        }
        return SUCCESS;
    }

    /**
     * Authorizes a session to a resource: 1 when the session is one of the policy server and its user is listed,
     * 2 when not, -1 when not connected.
     */
    public int authorize(String userId, String resource, ResourceContextDef resourceContext, RealmDef realm,
            SessionDef session, AttributeList attributes) {
        if (policy == null)
            return FAILURE;
        String user = session.id == null ? null : policy.getProperty("session." + session.id);
        if (user == null || !user.equals(userId) || policy.getProperty("user." + user) == null)
            return NO;
        return YES;
    }

    // true if the address names this machine
    private static boolean isOfThisMachine(String address) {
        try {
            InetAddress a = InetAddress.getByName(address);
            return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (IOException e) {
            return false;
        }
    }
}

package calrevik.server.security;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Resource type 'ipv6': the license is bound to one IPv6 address of the server host.
 */
public class Ipv6AddressPolicy extends Ipv4AddressPolicy {

    public Ipv6AddressPolicy(String resourceName, String resourceValue) throws PermissionException {
    super(resourceName, resourceValue);
    }

    protected boolean isOfKind(InetAddress a) {
    return a instanceof Inet6Address;
    }
}

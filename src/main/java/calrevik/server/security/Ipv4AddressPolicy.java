package calrevik.server.security;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Resource type 'ip': the license is bound to one IPv4 address of the server host.
 * The current value is the host's address that the license names, if the host has it,
 * or else the host's first address of that kind.
 */
public class Ipv4AddressPolicy extends Policy {

    private InetAddress address;

    public Ipv4AddressPolicy(String resourceName, String resourceValue) throws PermissionException {
    super(resourceName, resourceValue);
    address = parse(resourceValue);
    }

    public String getCurrentValue() {
    InetAddress first = null;
    try {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
        Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
        while (addresses.hasMoreElements()) {
            InetAddress a = addresses.nextElement();
            if (!isOfKind(a)) continue;
            if (a.equals(address)) return address.getHostAddress();
            if (first == null) first = a;
        }
        }
    } catch (IOException e) {
        return null;
    }
    return (first == null) ? null : first.getHostAddress();
    }

    public void validate(String value) throws PermissionException {
    if (!parse(value).equals(address))
        throw refuse("Policy.WrongAddress", value);
    }

    /**
     * @return true if the address is of the kind this policy binds (IPv4 here).
     */
    protected boolean isOfKind(InetAddress a) {
    return a instanceof Inet4Address;
    }

    /**
     * Reads a numeric address, without its scope; host names are not looked up.
     */
    private InetAddress parse(String value) throws PermissionException {
    String v = value.trim();
    if (v.indexOf('%') > 0) v = v.substring(0, v.indexOf('%'));
    if (v.matches("\\d{1,3}(\\.\\d{1,3}){3}") || v.matches("[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*")) {
        try {
        InetAddress a = InetAddress.getByName(v);
        if (isOfKind(a)) return a;
        } catch (IOException e) {
        // not an address
        }
    }
    throw refuse("Policy.NotAddress", value);
    }
}

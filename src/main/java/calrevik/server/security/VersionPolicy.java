package calrevik.server.security;

import java.util.StringTokenizer;

import calrevik.util.GlobalConfig;

/**
 * Resource type 'version': the highest product version the license covers, to the
 * precision it is written in ("4" covers every 4.x, "4.0" covers 4.0.x but not 4.1).
 * The current value is the product version.
 */
public class VersionPolicy extends Policy {

    private int[] max;

    public VersionPolicy(String resourceName, String resourceValue) throws PermissionException {
    super(resourceName, resourceValue);
    max = parse(resourceValue);
    }

    public String getCurrentValue() {
    return GlobalConfig.getProductVersion();
    }

    public void validate(String value) throws PermissionException {
    int[] v = parse(value);
    for (int i = 0; i < max.length; i++) {
        int part = (i < v.length) ? v[i] : 0;
        if (part < max[i]) return;
        if (part > max[i]) throw refuse("Policy.WrongVersion", value);
    }
    }

    private int[] parse(String value) throws PermissionException {
    StringTokenizer st = new StringTokenizer(value.trim(), ".");
    int[] parts = new int[st.countTokens()];
    try {
        for (int i = 0; i < parts.length; i++)
        parts[i] = Integer.parseInt(st.nextToken());
    } catch (NumberFormatException e) {
        throw refuse("Policy.NotVersion", value);
    }
    if (parts.length == 0) throw refuse("Policy.NotVersion", value);
    return parts;
    }
}

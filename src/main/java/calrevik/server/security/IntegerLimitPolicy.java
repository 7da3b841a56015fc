package calrevik.server.security;

/**
 * Resource type 'int': the license sets the highest count allowed.
 */
public class IntegerLimitPolicy extends Policy {

    private int max;

    public IntegerLimitPolicy(String resourceName, String resourceValue) throws PermissionException {
    super(resourceName, resourceValue);
    max = parse(resourceValue);
    }

    /**
     * A count has no system value of its own: the server passes it when it checks.
     */
    public String getCurrentValue() {
    return null;
    }

    public void validate(String value) throws PermissionException {
    if (parse(value) > max)
        throw refuse("Policy.LimitReached", value);
    }

    private int parse(String value) throws PermissionException {
    try {
        return Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
        throw refuse("Policy.NotInteger", value);
    }
    }
}

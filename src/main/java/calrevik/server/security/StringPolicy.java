package calrevik.server.security;

/**
 * Resource type 'string': the license value must be matched exactly.
 */
public class StringPolicy extends Policy {

    public StringPolicy(String resourceName, String resourceValue) {
    super(resourceName, resourceValue);
    }

    /**
     * A string has no system value of its own: the server passes it when it checks.
     */
    public String getCurrentValue() {
    return null;
    }

    public void validate(String value) throws PermissionException {
    if (!limit.equals(value))
        throw refuse("Policy.WrongValue", value);
    }
}

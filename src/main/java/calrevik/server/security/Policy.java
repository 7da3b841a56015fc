package calrevik.server.security;

import calrevik.util.ResourceBundle;

/**
 * One line of the license: the limit the license sets for a resource.
 * A policy compares the values the server asks for, or its current system value,
 * with that limit.
 */
public abstract class Policy {

    //*************************************************************************
    // Instance variables
    //*************************************************************************

    protected String resourceName;
    protected String limit;

    //*************************************************************************
    // Constructors
    //*************************************************************************

    public Policy(String resourceName, String resourceValue) {
    this.resourceName = resourceName;
    this.limit = resourceValue;
    }

    //*************************************************************************
    // Public methods
    //*************************************************************************

    /**
     * @return the value the license sets for the resource.
     */
    public String getLimit() {
    return limit;
    }

    /**
     * @return the current system value of the resource, or null when it cannot be evaluated.
     */
    public abstract String getCurrentValue();

    /**
     * Checks a value against the license limit.
     * @param value the value being tested for compliance with the license.
     * @throws PermissionException if the license does not allow the value.
     */
    public abstract void validate(String value) throws PermissionException;

    //*************************************************************************
    // Protected methods
    //*************************************************************************

    /**
     * Builds the refusal for the given value, with the reason found under messageKey.
     */
    protected PermissionException refuse(String messageKey, String value) {
    return new PermissionException(ResourceBundle.getMessage(messageKey), resourceName, limit, value);
    }
}

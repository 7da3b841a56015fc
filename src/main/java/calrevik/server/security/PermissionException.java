/*
 * Exception for refused permissions that keeps the reason apart from an optional resource name,
 * license value and system value. The four-argument constructor folds the non-null parts into a
 * localized detail message. The one-argument constructor passes the reason through and leaves the
 * resource fields at their localized defaults.
 */
package calrevik.server.security;

import calrevik.util.ResourceBundle;

public class PermissionException extends Exception {
    //*************************************************************************
    // Instance variables
    //*************************************************************************

    protected String message_ = ResourceBundle.getMessage("Permission.NoMessage");
    /**
     * Initializers run before either constructor body, so these defaults survive only in the
     * one-argument form.
     */
    protected String resourceName_ = ResourceBundle.getMessage("Permission.NoResource");
    protected String systemResourceValue_ = ResourceBundle.getMessage("Permission.NoValue");
    protected String licenseResourceValue_ = ResourceBundle.getMessage("Permission.NoLicense");

    //*************************************************************************
    // Constructors
    //*************************************************************************

    public PermissionException(String reason, String resourceName_,
                               String licenseResourceValue_, String systemResourceValue_)
    {

    // Null parts are omitted: with resource brokers, limit 5 and a null system value, the text is
    // the refusal prefix, resource brokers, limit 5, then the reason.
    super( (ResourceBundle.getMessage("Permission.Refused") + " "
        + ((resourceName_ == null) ? "" : ResourceBundle.getMessage("Permission.Resource") + resourceName_)
        + ((licenseResourceValue_ == null) ? "" : " " + ResourceBundle.getMessage("Permission.Limit") + licenseResourceValue_)
        + ((systemResourceValue_ == null) ? "" : " " + ResourceBundle.getMessage("Permission.Request") + systemResourceValue_)
        + " " + ResourceBundle.getMessage("Permission.Message")+ reason) );

    message_ = reason;
    // The parameters shadow the fields, hence this.; nulls are stored as given, replacing the
    // defaults.
    this.resourceName_ = resourceName_;
    this.licenseResourceValue_ = licenseResourceValue_;
    this.systemResourceValue_ = systemResourceValue_;
    }

    /** Constructor for permission exceptions that carry only a reason message;
    * the resource fields keep their default values.
    */
    public PermissionException(String reason)
    {
    super (reason);
    message_ = reason;
    }

    //*************************************************************************
    // Public methods
    //*************************************************************************

    public String getResourceName() {
    return resourceName_;
    }

    public String getLicenseResourceValue() {
    return licenseResourceValue_;
    }

    public String getSystemResourceValue() {
    return systemResourceValue_;
    }

    /**
     * Returns the bare reason, without the prefix that the four-argument form puts into
     * getMessage().
     */
    public String getReasonMessage() {
    return message_;
    }


}

/*
 * License policy that parses the licensed day at construction and refuses any checked date later
 * than it. The current value is today's date in the same pattern, so checking it refuses once
 * today is past that day.
 */
package calrevik.server.security;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Resource type 'date': the license ends after the given day (yyyy-MM-dd).
 * The current value is today.
 */
public class ExpiryDatePolicy extends Policy {

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private Date expiry;

    public ExpiryDatePolicy(String resourceName, String resourceValue) throws PermissionException {
    super(resourceName, resourceValue);
    expiry = parse(resourceValue);
    }

    public String getCurrentValue() {
    return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    public void validate(String value) throws PermissionException {
    if (parse(value).after(expiry))
        throw refuse("Policy.Expired", value);
    }

    private Date parse(String value) throws PermissionException {
    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
    // Strict parsing rejects values such as month 13 instead of rolling them into the next year;
    // both dates parse to midnight, so the whole expiry day still passes.
    format.setLenient(false);
    try {
        return format.parse(value.trim());
    } catch (ParseException e) {
        throw refuse("Policy.NotDate", value);
    }
    }
}

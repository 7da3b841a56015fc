package calrevik.jspapi.bean;

import calrevik.data.Result;

/**
 * A result the user marked as wanted (positive) or not, under a profile type.
 */
public class ProfileEntry {
    private String type;
    private boolean positive;
    private Result result;

    public ProfileEntry(String type, boolean isPositive, Result result) {
        this.type = type;
        this.positive = isPositive;
        this.result = result;
    }

    public boolean isPositive() {
        return positive;
    }

    public String getType() {
        return type;
    }

    public Result getResult() {
        return result;
    }
}

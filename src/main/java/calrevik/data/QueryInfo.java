package calrevik.data;

import java.util.Date;

/**
 * Provides a summary view of a query object. The difference between a query
 * and a query info is as follows: a QueryInfo doesn't include constraints.
 */

public interface QueryInfo {
    public String getName();
    public boolean isScheduled();
    public Date getUpdateDate();
    public Date getLastQueryDate();
    public int getNbrResults();
    public int getNbrNewResults();
    public void clearResults();
}

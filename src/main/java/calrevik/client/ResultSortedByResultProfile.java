package calrevik.client;

import java.util.Vector;

/**
 * Sorts result by ranking with Profiler. <br>
 */
public class ResultSortedByResultProfile extends ResultSorterImpl {
    /**
     * The QueryProfiler
     */
    QueryProfiler profile;

    /**
     * Constructor with a QueryProfiler as argument
     * @param pr the profiler used to rank the Results
     * @throws ClientException if the profiler is <code>null</code>
     */
    public ResultSortedByResultProfile(QueryProfiler pr)
    throws ClientException {
        // A null profiler is rejected here, so the comparators built in sort and getSort always
        // receive one.
        if (pr == null) {
            throw new ClientException(
                "Failed to create Profile comparer beacause of null profile.");
        } else {
            profile = pr;
        }
    }

    /**
     * Sorts the given vector of Result
     * @param vector type is Vector that contains Results
     */
    @Override
    public void sort(Vector vector) {
        if (getAscendantOrder() == true) {
            // ProfilerComparator is used when ascending and ProfilerComparator2 otherwise. getSort
            // follows the same pairing.
            sortWith(vector, new ProfilerComparator(profile));
        } else {
            sortWith(vector, new ProfilerComparator2(profile));
        }
    }

    /**
     * Gets a copy of the given vector of Result, sorted.
     * @param vector the Result in an unsorted order
     * @return a sorted copy of the Result vector
     */
    @Override
    public Vector getSort(Vector vector) {
        Vector result = null;

        if (getAscendantOrder() == true) {
            result = sortedCopy(vector, new ProfilerComparator(profile));
        } else {
            result = sortedCopy(vector, new ProfilerComparator2(profile));
        }

        return (result);
    }
}

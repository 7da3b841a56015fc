package calrevik.client;

import java.util.Vector;

/**
 * Sorts results by sequence number
 */
public class ResultSortedBySequence extends ResultSorterImpl {
    /**
     * Sorts the given vector of Result.
     * @param vector the Result in an unsorted order
     */
    @Override
    public void sort(Vector vector) {
        // SequenceNumberComparator is used when ascending and its reverse otherwise. getSort
        // mirrors this.
        if (getAscendantOrder() == true) {
            sortWith(vector, new SequenceNumberComparator());
        } else {
            sortWith(vector, new ReverseSequenceNumberComparator());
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
            result = sortedCopy(vector, new SequenceNumberComparator());
        } else {
            result = sortedCopy(vector, new ReverseSequenceNumberComparator());
        }

        return (result);
    }
}

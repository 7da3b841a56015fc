package calrevik.client;

import java.util.Vector;

/**
 * Sorts results by attribute.
 * To indicate the order using a specific Attribute
 * Use the methods setAscendantOrder(true) or setAscendantOrder(false)
 */
public class ResultSortedByAttrib extends ResultSorterImpl {
    /**
     * The name of the attribute used to compare the Results.
     */
    private String attribToSort = null;

    /**
     * Basic constructor.
     * @param attName the name of the attribute to sort with.
     */
    public ResultSortedByAttrib(String attName) {
        // A null name is stored as given.
        attribToSort = attName;
    }

    /**
     * Gets the attribute used for sorting.
     * @return the <code>String</code> name of the attribute named used.
     */
    public String getAttribToSort() {
        return (attribToSort);
    }

    /**
     * Sets the attribute used for sorting.
     * @param attName the <code>String</code> name of the attribute named to use
     */
    public void setAttribToSort(String attName) {
        attribToSort = attName;
    }

    /**
     * Sorts the given vector of Result.
     * @param vector the Result in an unsorted order
     */
    @Override
    public void sort(Vector vector) {
        // When the order is ascending, DescendingAttributeComparator is used, and
        // AscendingAttributeComparator otherwise. getSort pairs them the same way, so the two
        // methods agree.
        if (getAscendantOrder() == true) {
            sortWith(vector, new DescendingAttributeComparator(attribToSort));
        } else {
            sortWith(vector, new AscendingAttributeComparator(attribToSort));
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
            // Same comparator pairing as sort. The result is a new Vector and the argument is left
            // as passed.
            result = sortedCopy(vector,
                    new DescendingAttributeComparator(attribToSort));
        } else {
            result = sortedCopy(vector,
                    new AscendingAttributeComparator(attribToSort));
        }

        return (result);
    }
}

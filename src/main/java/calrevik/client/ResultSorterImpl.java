package calrevik.client;

import java.util.Vector;

/**
 * Base implementation of a ResultSorter which keeps the sort order.
 */
public class ResultSorterImpl extends ResultSorter2 implements ResultSorter {
    /**
     * The default order used to sort Result.
     */
    private boolean ascendantOrder = true;

    /** 
     * Retrieve the Boolean value of AscendantOrder
     * ie if the current order is ascending.
     * @return the current sort order
     */
    public boolean getAscendantOrder() {
        // The order is true (ascending) until it is set or toggled.
        return (ascendantOrder);
    }

    /** 
     * Sets the order of the sort.
     * @param value true to sort in ascending order, false for descending order
     */
    public void setAscendantOrder(boolean value) {
        ascendantOrder = value;
    }

    /**
     * Invert the current order.
     */
    public void toggleOrder() {
        // Flips the flag only. Nothing is re-sorted until sort or getSort is called again.
        if (ascendantOrder == true) {
            ascendantOrder = false;
        } else {
            ascendantOrder = true;
        }
    }

    /**
     * A method which takes a Vector of Result objects
     * and sort it in place.
     * @param vector the Vector of Results to sort
     */
    @Override
    public void sort(Vector vector) {
    }

    /**
     * A method which takes an unsorted Vector of Result objects
     * and return a new sorted Vector with the same Results.
     * @param vector the Vector of Results to sort
     */
    @Override
    public Vector getSort(Vector vector) {
        // The base version returns null. Each sorter shown here overrides both sort and getSort.
        return (null);
    }
}

package calrevik.client;

import java.util.Vector;

/**
 * Interface to implement this interface to sort results in CalreVik.
 * The result sorters must have the following methods.
 *
 */
public interface ResultSorter {
    /** 
     * Retrieve the Boolean value of AscendantOrder
     * ie if the current order is ascending.
     * @return the current sort order
     */
    boolean getAscendantOrder();

    /** 
     * Sets the order of the sort.
     * @param value true to sort in ascending order, false for descending order
     */
    void setAscendantOrder(boolean value);

    /**
     * Invert the current order.
     */
    void toggleOrder();

    /**
     * A method which takes a Vector of Result objects
     * and sort it in place.
     * @param vector the Vector of Results to sort
     */
    void sort(Vector vector);

    /**
     * A method which takes an unsorted Vector of Result objects
     * and return a new sorted Vector with the same Results.
     * @param vector the Vector of Results to sort
     */
    Vector getSort(Vector vector);
}

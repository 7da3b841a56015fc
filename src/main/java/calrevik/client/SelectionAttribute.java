package calrevik.client;

public interface SelectionAttribute {
    /**
     * Returns the name of the attribute.
     * @return the name of the attribute.
     */
    String getName();

    /**
     * Returns the coverage of the attribute.
     * @return the coverage of the attribute.
     */
    int getCoverage();

    /**
     * This redeclares Object.equals. It forces no implementation, since every class already
     * inherits one.
     */
    boolean equals(Object other);

    String getString(boolean singular);
}

package calrevik.data;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents a coarse attribute to be matched during the Search 
 * a collection of Attributes.
 */
public interface Constraint
{
	/**
	 * NONE (0) is not a valid operator. ConstraintImpl accepts only CONTAINS through BETWEEN and
	 * treats 0 from a name lookup as unknown.
	 */
	public static final int NONE = 0;

	// operator constant
	public static final int CONTAINS = 1;
	public static final int EQUALS_TO = 2;
	public static final int LOWER = 3;
	public static final int EQUAL_LOWER = 4;
	public static final int EQUAL = 5;
	public static final int EQUAL_GREATER = 6;
	public static final int GREATER = 7;
	public static final int AFTER = 8;
	public static final int BEFORE = 9;
	public static final int BETWEEN = 10;

	/**
	 * Gets the name of the attribute of this constraints.
	 *
	 * @return Attribute name.
	 */
	public String getName();

	/**
	 * Gets the operator for the constraint
	 * @return the operator for the constraint 
	 */
	public int getOp();

	/**
	 * Gets the name of the operator of the constraint.
	 *
	 * @return name of the operator.
	 */
	public String getOpName();

	/**
	 * Gets the value of the attribute of this constraint.
	 *
	 * @return Attribute value.
	 */
	public String getValue();

	/**
	 * Returns a description of that which should be evaluated to verify
	 * the constraint.
	 */
	public String toEval();

	/**
	 * Writes this constraint using the common data format
	 */ 
	public void writeObject(DataOutput out) throws IOException;
	/**
	 * Approximate size in bytes; see the estimate in ConstraintImpl.
	 */
	public int getSize();
}

/*
 * Holds one search condition: an attribute name, an operator code from CONTAINS to BETWEEN, and a
 * non-empty value. Both constructors that take values pass through initialize, which checks name
 * and value length, the operator range, and the syntax check in DataUtility.validate. The stream
 * constructor reads the raw fields and then runs the same syntax check, retrying a failing
 * EQUALS_TO as CONTAINS. When ResourceBundle needs translation, names are translated on write with
 * false and on read with true. Java serialization reuses this data format.
 */
package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import calrevik.util.ResourceBundle;

/**
 * Represents a coarse attribute to be matched during the Search
 * a collection of Attributes.
 */
public final class ConstraintImpl implements Constraint, Cloneable,
		Serializable {
	static final long serialVersionUID = 123l;

	private String name;
	private int op;
	private String value;

	// Constructors
	ConstraintImpl(String name, String opName, String value)
			throws DataException {
		int id = DataUtility.getOpFromName(opName);
		// An id of 0, the NONE code, marks an operator name that was not recognized.
		if (id == 0) {
			throw new DataException("Constraint could not be created because of an invalid operator ["
					+ opName
					+ "]. Tip: when using the wrapper tester, check the syntax of the query string.");
		}
		initialize(name, id, value);
	}

	ConstraintImpl(String name, int op, String value) throws DataException {
		initialize(name, op, value);
	}

	/**
	 * Constructor used to initialize an object to its serialized state
	 */
	ConstraintImpl(DataInput in, int versionId) throws DataException {
		try {
			readFields(in, versionId);
		} catch (IOException e) {
			throw new DataException(
					"Impossible to reconstruct serialized result. Caught" + e);
		}
		// Fields read from a stream skip initialize, so the syntax check has to happen here.
		if (!DataUtility.validate(name, op, value)) {
			//an EQUALS_TO constraint that does not validate is
			//retried as a CONTAINS constraint
			if (op == EQUALS_TO) {
				try {
					setOp(CONTAINS);
					if (DataUtility.validate(name, op, value)) {
						return;
					}
				} catch (IllegalArgumentException iae) {
				}
			}
			// This is reached when validation fails for any operator other than EQUALS_TO, or when
			// the CONTAINS retry also fails.
			throw new DataException("Sorry, syntax of "
					+ this.name + " is incorrect. \n" + DataUtility.explain());
		}
	}

	// Accessors

	public final String getName()
	{
		return name;
	}

	/**
	 * Sets the operators for the attribute.
	 */
	public final void setOp(int op) throws IllegalArgumentException {
		// Only codes 1 through 10 are accepted; NONE (0) is rejected.
		if (op < CONTAINS || op > BETWEEN) {
			throw new IllegalArgumentException("Constraint could not be created because its operator ["
					+ op + "] is invalid");
		}
		this.op = op;
	}

	/**
	 * Returns the operator for the constraint
	 */
	public final int getOp() {
		return op;
	}

	public String getOpName() {
		return DataUtility.getOpName(op);
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) throws IllegalArgumentException {
		if ((value == null) || (value.length() == 0)
				|| DataUtility.exceedsMaximalLength(value)) {
			throw new IllegalArgumentException("Constraint could not be created because its value is undefined or too large");
		}
		this.value = value;
	}

	public final String toEval() {
		return getOpName() + ' ' + value;
	}

	@Override
	public final String toString() {
		return '\'' + name + "' " + getOpName() + " '" + value + '\'';
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		Object clone = null;
		try {
			// The clone is built through the factory, so it passes the same validation as a new
			// constraint, and a DataException from it becomes a CloneNotSupportedException.
			clone = DataFactory.createConstraint(getName(), getOp(), getValue());
		} catch (DataException ede) {
			throw new CloneNotSupportedException(ede.toString());
		}
		return clone;
	}

	public void writeObject(DataOutput out)
		throws IOException // for the moment a Constraint has no reference to
						   // other object
	{
		// The false flag here pairs with the true flag in readFields, so a name written and read
		// back under the same translation state comes out as it went in.
		if (ResourceBundle.needsTranslation())
		{
			out.writeUTF(ResourceBundle.getAttributeTranslation(false,
					this.name));
		}
		else
		{
			out.writeUTF(this.name);
		}
		out.writeInt(op);
		out.writeUTF(value);
	}

	private void readFields(DataInput in, int versionId) throws IOException,
			DataException {
		name = in.readUTF();
		if (ResourceBundle.needsTranslation()) {
			name = ResourceBundle.getAttributeTranslation(true, name);
		}
		op = in.readInt();
		value = in.readUTF();
	}

	@Override
	public int hashCode() {
		int result = 7;
		result = 31 * result + (null == this.getName() ? 0 : getName().hashCode());
		result = 31 * result + getOp();
		result = 31 * result + (null == this.getValue() ? 0 : getValue().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Constraint)) {
			return false;
		}
		Constraint c = (Constraint) obj;
		// name and value cannot be null here, because initialize rejects null and readUTF never
		// returns null. Any Constraint with the same three values counts as equal.
		return this.name.equals(c.getName()) && this.op == c.getOp() && this.value.equals(c.getValue());
	}

	// Auxiliary methods
	private void initialize(String name, int op, String value)
		throws DataException
	{
		if(name!=null && name.length()!=0 && !DataUtility.exceedsMaximalLength(name))
		{
			if((value==null)||(value.length()==0)||DataUtility.exceedsMaximalLength(value))
				throw new DataException("Constraint could not be created because of an invalid value");
			// The range is checked here so a bad operator raises a DataException, and the later
			// setOp call cannot throw.
			if(op<CONTAINS || op>BETWEEN)
				throw new DataException("Constraint could not be created because of an invalid operator ["+op+"]");
			this.name=name;
			this.value=value;
			setOp(op);
			if (!DataUtility.validate(this.name, this.op, this.value))
			{
				throw new DataException("Sorry, syntax of " + this.name
						+ " is incorrect. \n" + DataUtility.explain());
			}
		}
		else
		{
			throw new DataException("Constraint could not be created because of an invalid name");
		}
	}

	/**
	 * Serializes the objet with default data format
	 */
	private void writeObject(ObjectOutputStream oos)
		throws IOException
	{
		// The cast selects the public DataOutput overload, so this private method does not call
		// itself.
		writeObject((DataOutput)oos);
	}

	/**
	 * Deserializes the object from a Java serialization stream
	 */
	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		try
		{
			readFields(ois, 16);
		}
		catch(DataException e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	 * Approximate size of the object in bytes
	 * rough estimate: 2 bytes per character + 4 bytes for each String
	 */
	public int getSize()
	{
		int size=0;
		// For example, name "city" counts 4+8=12, the operator counts 4, and value "Paris" counts
		// 4+10=14, for a total of 30.
		size+=name==null?4:4+2*name.length();
		size+=4; //for operator
		size+=value==null?4:4+2*value.length();
		return size;
	}
}

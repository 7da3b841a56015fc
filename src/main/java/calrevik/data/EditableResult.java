package calrevik.data;

import java.util.Enumeration;

import calrevik.lang.SafirEval;

/**
 * Extension if the <code>Result</code> interface with editing methods.
 * 
 * @see Result
 */
public interface EditableResult extends Result {

	/**
	 * (OPTIONAL METHOD) Adds the supplied <code>attribute</code> into the
	 * existing array of attributes of this <code>Result</code>.
	 */
	public void addAttribute(Attribute attribute) throws DataException;

	/**
	 * (OPTIONAL METHOD) replace the specified attribute in the existing
	 * attributes of this <code>Result</code>
	 * 
	 * @param oldAttribute
	 *            the Attribute to replace
	 * @param newAttribute
	 *            the new Attribute that replaces
	 * 
	 * @see #addAttribute(Attribute)
	 */
	public void replaceAttribute(Attribute oldAttribute, Attribute newAttribute)
			throws DataException;

	/**
	 * Replace the current set of attributes supporting this Result, with the
	 * given attribute set.
	 * 
	 * @param attributeSet
	 *            the new Attribute array that replaces.
	 */
	public void replaceAllAttributes(Attribute[] attributeSet)
			throws DataException;

	/** (OPTIONAL METHOD) Sets the Result status */
	public void setStatus(int status);

	/** (OPTIONAL METHOD) sets the result sequence number. */
	public void setSequenceNumber(int sequenceNumber);

	/**
	 * Returns whether this result passes validation against the given evaluator and options.
	 * Problems that prevent validation are reported as DataException.
	 */
	public boolean validate(SafirEval tcp,
			boolean validationPolicyIsDisplayable, Enumeration additionalAttrs,
			boolean linkedDataValidation,
			String linkedDataFail) throws DataException;

	/**
	 * Unlike the other edit methods, this one takes an attribute's internal name and declares no
	 * DataException.
	 */
	public void removeAttribute(String attrInternalName);
}

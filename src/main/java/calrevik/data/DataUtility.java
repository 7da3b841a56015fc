package calrevik.data;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import calrevik.lang.SafirChecker;

/**
 * Helpers shared by the data objects: length limits, constraint operators
 * and their validation, parsing of constraint strings and result scores.
 */
public class DataUtility {

	/** The maximal number of characters kept in names and values. */
	public static final int MAXIMAL_LENGTH = 4096;

	// Safir names of the constraint operators, indexed by operator
	private static final String[] OP_NAMES = {
			DataConstants.NONE_CONSTRAINT_LABEL,
			DataConstants.CONTAINS_CONSTRAINT_LABEL,
			DataConstants.EQUALS_TO_CONSTRAINT_LABEL, "<", "<=", "=", ">=",
			">", DataConstants.AFTER_CONSTRAINT_LABEL,
			DataConstants.BEFORE_CONSTRAINT_LABEL, "BETWEEN" };

	private static final SafirChecker checker = new SafirChecker();

	// Explanation of the last validation failure
	private static String explanation = "";

	public static String enforceMaximalLength(String s) {
		if (exceedsMaximalLength(s))
			return s.substring(0, MAXIMAL_LENGTH);
		return s;
	}

	public static boolean exceedsMaximalLength(String s) {
		return s != null && s.length() > MAXIMAL_LENGTH;
	}

	/**
	 * Checks the syntax of the constraint "name op value".
	 * 
	 * @see #explain()
	 */
	public static boolean validate(String name, int op, String value) {
		synchronized (checker) {
			if (checker.validate(name, getOpName(op) + ' ' + value))
				return true;
			explanation = checker.explain();
			return false;
		}
	}

	/**
	 * @return the explanation of the last failed validation.
	 */
	public static String explain() {
		return explanation;
	}

	/**
	 * @return the operator named, or Constraint.NONE if the name is unknown.
	 */
	public static int getOpFromName(String name) {
		if (name != null)
			for (int op = Constraint.CONTAINS; op < OP_NAMES.length; ++op)
				if (OP_NAMES[op].equalsIgnoreCase(name.trim()))
					return op;
		return Constraint.NONE;
	}

	public static String getOpName(int op) {
		if (op < 0 || op >= OP_NAMES.length)
			return OP_NAMES[Constraint.NONE];
		return OP_NAMES[op];
	}

	public static boolean isHiddenAttribute(String name) {
		return name != null
				&& name.startsWith(DataConstants.HIDDEN_ATTRIBUTE_PREFIX);
	}

	/**
	 * Parses constraints written as groups {name,OP,'value'}.
	 * 
	 * @return the list of Constraint objects
	 */
	public static List getConstaintsFromString(String text)
			throws DataException {
		Vector constraints = new Vector();
		int start = text == null ? -1 : text.indexOf('{');
		while (start != -1) {
			int nameEnd = text.indexOf(',', start);
			int opEnd = nameEnd == -1 ? -1 : text.indexOf(',', nameEnd + 1);
			if (opEnd == -1)
				throw new DataException("Invalid constraint at: "
						+ text.substring(start));
			int valueStart = opEnd + 1;
			while (valueStart < text.length() && text.charAt(valueStart) == ' ')
				++valueStart;
			int end;
			String value;
			if (text.startsWith("'", valueStart)) {
				// a quoted value ends with the quote closing the group
				end = text.indexOf("'}", valueStart + 1);
				value = end == -1 ? null : text.substring(valueStart + 1, end++);
			} else {
				end = text.indexOf('}', valueStart);
				value = end == -1 ? null : text.substring(valueStart, end).trim();
			}
			if (value == null)
				throw new DataException("Unterminated constraint at: "
						+ text.substring(start));
			String opName = text.substring(nameEnd + 1, opEnd);
			int op = getOpFromName(opName);
			if (op == Constraint.NONE)
				throw new DataException("Invalid operator [" + opName.trim()
						+ "] in constraint: " + text.substring(start, end + 1));
			constraints.addElement(DataFactory.createConstraint(text.substring(
					start + 1, nameEnd).trim(), op, value));
			start = text.indexOf('{', end);
		}
		return constraints;
	}

	/**
	 * Adds to the query the constraints written as {name,OP,'value'}.
	 */
	public static void buildQueryFromString(EditableQuery query, String text)
			throws DataException {
		List constraints = getConstaintsFromString(text);
		for (int i = 0; i < constraints.size(); ++i)
			query.addConstraint((Constraint) constraints.get(i));
	}

	/**
	 * @return the terms of the constraints of the query.
	 */
	public static List getQueryTerms(Query query) {
		return new TermExtractor().getTerms(query);
	}

	/**
	 * @return the format of score values: three digits, so that scores
	 *         compare alphabetically.
	 */
	public static MessageFormat getScoreFormatter() {
		return new MessageFormat("{0,number,000}", Locale.US);
	}

	/**
	 * Sets the score attribute of a result.
	 */
	public static void addScoreAttribute(Result result, int score,
			MessageFormat formatter) throws DataException {
		EditableResult editable = (EditableResult) result;
		Attribute attr = DataFactory.createAttribute(
				DataConstants.SCORE_ATTRIBUTE_LABEL, formatter
						.format(new Object[] { new Integer(score) }));
		Attribute old = result.getAttribute(DataConstants.SCORE_ATTRIBUTE_LABEL);
		if (old == null)
			editable.addAttribute(attr);
		else
			editable.replaceAttribute(old, attr);
	}
}

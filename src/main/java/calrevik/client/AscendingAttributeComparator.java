package calrevik.client;

import java.util.Comparator;

import calrevik.data.Attribute;
import calrevik.data.Result;

/**
 * <p>
 * A Comparator for result objects by the lower-cased value of an attribute,
 * in reverse string order; results with a missing or empty value come last.
 * </p>
 * 
 */
class AscendingAttributeComparator implements Comparator
{
	private String attribute;

	AscendingAttributeComparator(String attribute)
	{
		this.attribute = attribute;
	}

	public int compare(Object o1, Object o2)
	{
		Attribute a1 = ((Result) o1).getAttribute(attribute);
		Attribute a2 = ((Result) o2).getAttribute(attribute);
		String s1 = a1 == null ? "" : a1.getValue().toLowerCase();
		String s2 = a2 == null ? "" : a2.getValue().toLowerCase();
		// Empty or missing values always sort after non-empty ones.
		if (s2.equals("")) return s1.equals("") ? 0 : -1;
		if (s1.equals("")) return 1;
		// Comparing s2 to s1 puts larger strings first.
		return s2.compareTo(s1);
	}
}

package calrevik.client;

import java.util.Comparator;

/**
 * <p>
 * Compare strings alphabetically, returns descending.
 * </p> 
 * 
 */
class DescendingStringComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		// The swapped arguments reverse the natural order.
		return ((String) o2).compareTo((String) o1);
	}
}

package calrevik.client;

import java.util.Comparator;

/**
 * <p>
 * Compares strings alphabetically. 
 * </p> 
 * 
 */
class AscendingStringComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		// This is natural String order by UTF-16 code units, so uppercase sorts before lowercase.
		return ((String) o1).compareTo((String) o2);
	}
}

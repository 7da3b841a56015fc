package calrevik.client;

import java.util.Vector;

/**
 * <p>
 * Sorter which switches between two comparators
 * depending on ascending flag.
 * </p> 
 * 
 */
public class SwitchableSorter extends ResultSorter2
{

	/**
	 * The state of this sorter : true ascending ( default), false descending.
	 */
	private boolean ascending = true;

	/**
	 * Returns ascending flag
	 */
	public boolean getAscending()
	{
		return ascending;
	}

	/**
	 * Sets the current ascending flag.
	 */
	public void setAscending(boolean val)
	{
		ascending = val;
	}

	/**
	 * Sorts the argument vector, either by coverage or by name depending on the ascending flag.
	 * @param v the vector to sort in place.
	 */
	@Override
	public void sort(Vector v)
	{
		// The flag chooses between two comparators, coverage when true and name when false, not a
		// sort direction.
		if (getAscending())
		{
			sortWith(v, new AttributeCoverageComparator());
		}
		else
		{
			sortWith(v, new AttributeNameComparator());
		}
	}

	/**
	 * Returns a sorted copy of the vector, either by coverage or by name depending on the ascending flag.
	 * The method does not modify the argument.
	 * @param v the vector to sort.
	 */
	@Override
	public Vector getSort(Vector v)
	{
		if (getAscending())
		{
			// The argument vector is left unchanged, and the sorted result is a shallow copy.
			return sortedCopy(v, new AttributeCoverageComparator());
		}
		else
		{
			return sortedCopy(v, new AttributeNameComparator());
		}
	}
}

package calrevik.client;

import java.util.Vector;

/**
 * <p>
 * Sorts strings ascending or descending; the order can be toggled.
 * </p> 
 * 
 */
public class ToggleSorter extends ResultSorter2
{
	/**
	 * The state of this sorter : true ascending ( default), false descending.
	 */
	private boolean ascending = true;

	/**
	 * Returns current sort orientation.
	 */
	public boolean getAscending()
	{
		return ascending;
	}

	/**
	 * Sets ascending state, does not trigger events.
	 */
	public void setAscending(boolean val)
	{
		ascending = val;
	}

	public void toggle()
	{
		// This only flips the flag. Nothing is re-sorted until sort or getSort is called.
		if (ascending)
		{
			ascending = false;
		}
		else
		{
			ascending = true;
		}
	}

	/**
	 * Sorts the argument vector.
	 */
	@Override
	public void sort(Vector v)
	{
		if (getAscending())
		{
			// The comparator is chosen on each call, so the flag's value at sort time decides the
			// order.
			sortWith(v, new AscendingStringComparator());
		}
		else
		{
			sortWith(v, new DescendingStringComparator());
		}
	}
	/**
	 * Same as sort except it returns a copy of the argument.
	 */
	@Override
	public Vector getSort(Vector v)
	{
		if (getAscending())
		{
			return sortedCopy(v, new AscendingStringComparator());
		}
		else
		{
			return sortedCopy(v, new DescendingStringComparator());
		}
	}

}

package calrevik.client;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Sorts the result vector.
 * 
 */
public abstract class ResultSorter2
{
	/**
	 * Sorts the argument vector.
	 * @param v the vector to sort in place.
	 */
	public void sort(Vector v)
	{
	}
	/**
	 * Returns a new sorted vector.
	 * This method does not modify the argument.
	 * @param v the vector of which a sorted copy is returned.
	 */
	public Vector getSort(Vector v)
	{
		// Subclasses override this. The base version returns no vector.
		return null;
	}
	/**
	 * Implements sort with a comparator
	 */
	protected void sortWith(Vector v, Comparator c)
	{
		// The vector is sorted through an array and refilled, so callers keep the same Vector
		// instance. Arrays.sort on objects is stable.
		Object[] t = v.toArray();
		Arrays.sort(t, c);
		v.removeAllElements();
		for (int i = 0; i < t.length; i++)
		{
			v.add(t[i]);
		}
	}
	/**
	 * Returns a sorted copy of the argument
	 */
	protected Vector sortedCopy(Vector v, Comparator c)
	{
		// Vector.clone is shallow, so the copy shares its elements with the argument.
		Vector res = (Vector) v.clone();
		sortWith(res, c);
		return res;
	}
}

package calrevik.client;

import java.util.Comparator;

import calrevik.data.Result;

class ProfilerComparator implements Comparator
{
	QueryProfiler p;
	ProfilerComparator(QueryProfiler p)
	{
		this.p = p;
	}
	/** Compares ranks of results according to the current profile to determined if r1 < r2, r1.equals(r2) or r1 > r2 
	 * Used so that the results list is ordered accordingly to a query profile.
	 */
	public int compare(Object o1, Object o2)
	{
		int[] a = this.p.getRanks(new Result[] { (Result) o1, (Result) o2 });
		// a[0] is the rank of o1 and a[1] the rank of o2, so the lower rank sorts first.
		int res = a[0] - a[1];
		if (res < 0)
		{
			return -1;
		}
		else if (res > 0)
		{
			return 1;
		}
		else
		{
			//equal profiles
			return 0;
		}
	}
}

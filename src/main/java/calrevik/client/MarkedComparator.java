package calrevik.client;

import java.util.Comparator;

import calrevik.data.Result;

class MarkedComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		//Objects are Result
		boolean r1 = ((Result) o1).isMarked();
		boolean r2 = ((Result) o2).isMarked();
		
		// Only a difference in marking decides. Equal marking returns 0, so a stable sort keeps
		// the earlier order.
		if (r1 ^ r2)
		{
			if (r1)
				return -1; // marked results go first
			else
				return 1;
		}
		else
		{
			return 0; //both or none of them marked
		}
	}
}

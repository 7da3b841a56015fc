package calrevik.client;

import static calrevik.client.MadeUpResults.names;
import static calrevik.client.MadeUpResults.result;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import calrevik.data.Result;

public class ResultSorterTest {

	/**
	 * Five results in mixed order; n#1 has no title and e#5 an empty one.
	 */
	private static Vector results() {
		Vector v = new Vector();
		v.add(result("b", 3, "title", "beta"));
		v.add(result("n", 1));
		v.add(result("a", 2, "title", "Alpha"));
		v.add(result("e", 5, "title", ""));
		v.add(result("c", 4, "title", "gamma"));
		return v;
	}

	@Test
	public void byAttributeAscendingThenDescendingWithMissingValuesLast() {
		ResultSortedByAttrib s = new ResultSortedByAttrib("title");
		Vector v = results();
		// getSort returns a sorted copy; v keeps its built order, as checked just below.
		Vector copy = s.getSort(v);
		assertEquals("a#2 b#3 c#4", names(new Vector(copy.subList(0, 3)).elements()));
		// n#1 and e#5 sit at the end in either order.
		assertEquals(2, lastWithout(copy));
		assertEquals("b#3 n#1 a#2 e#5 c#4", names(v.elements()));
		s.toggleOrder();
		// sort reorders v in place.
		s.sort(v);
		assertEquals("c#4 b#3 a#2", names(new Vector(v.subList(0, 3)).elements()));
		assertEquals(2, lastWithout(v));
	}

	/** How many results at the end have no title or an empty one. */
	private static int lastWithout(Vector v) {
		// Counts from the end until the first non-empty title.
		int n = 0;
		for (int i = v.size() - 1; i >= 0; i--, n++)
			if (((Result) v.get(i)).getAttribute("title") != null && !((Result) v.get(i)).getAttribute("title").getValue().equals(""))
				break;
		return n;
	}

	@Test
	public void markedFirstOrLast() {
		Vector v = results();
		((Result) v.get(2)).mark();
		((Result) v.get(4)).mark();
		ResultSortedByRelevant s = new ResultSortedByRelevant();
		// Marked results come first and unmarked ones after, each group keeping its order from v.
		assertEquals("a#2 c#4 b#3 n#1 e#5", names(s.getSort(v).elements()));
		s.setAscendantOrder(false);
		// Descending moves the marked group last but does not reverse the order within either
		// group.
		assertEquals("b#3 n#1 e#5 a#2 c#4", names(s.getSort(v).elements()));
	}

	@Test
	public void byAttributeSortedAgainKeepsItsOrderBothWays() {
		ResultSortedByAttrib s = new ResultSortedByAttrib("title");
		for (int i = 0; i < 2; i++) {
			Vector v = results();
			// m#6 adds a second result with no title, so sorting again must keep tied missing
			// values where they are.
			v.add(result("m", 6));
			s.sort(v);
			String once = names(v.elements());
			s.sort(v);
			assertEquals(once, names(v.elements()));
			// The second pass runs in descending order.
			s.toggleOrder();
		}
	}

	@Test
	public void bySequenceAscendingAndDescending() {
		Vector v = results();
		ResultSortedBySequence s = new ResultSortedBySequence();
		s.sort(v);
		assertEquals("n#1 a#2 b#3 c#4 e#5", names(v.elements()));
		s.toggleOrder();
		s.sort(v);
		// Descending is the exact reverse, as no two sequence numbers tie.
		assertEquals("e#5 c#4 b#3 a#2 n#1", names(v.elements()));
	}
}

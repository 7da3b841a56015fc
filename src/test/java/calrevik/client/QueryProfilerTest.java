package calrevik.client;

import static calrevik.client.MadeUpResults.names;
import static calrevik.client.MadeUpResults.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import calrevik.data.Result;
import calrevik.jspapi.bean.ProfileEntry;

public class QueryProfilerTest {

	@Test
	public void resultsAreRankedByTheProfileAndItsKeywordsNamed() throws ClientException {
		QueryProfiler profiler = new QueryProfiler();
		// Only title and abstract are compared, and the keywords come from them.
		profiler.setRelevantAttributes(QueryProfiler.TEXT_TYPE, "title, abstract");
		Result wanted = result("web", 1, "title", "Java RMI servers", "abstract", "RMI callbacks");
		profiler.addEntry(new ProfileEntry(QueryProfiler.TEXT_TYPE, true, wanted));
		Result unwanted = result("web", 2, "title", "Coffee beans");
		profiler.addEntry(new ProfileEntry(QueryProfiler.TEXT_TYPE, false, unwanted));
		Result near = result("a", 3, "title", "An RMI registry");
		Result far = result("b", 4, "title", "Roasting coffee");
		Result neither = result("c", 5, "title", "Tea gardens");
		// A lower rank is a better one. near shares "RMI" with the wanted entry and far shares
		// "coffee" with the unwanted one. neither shares no word, so it falls between them.
		int[] ranks = profiler.getRanks(new Result[] { near, far, neither });
		assertTrue(ranks[0] < ranks[2] && ranks[2] < ranks[1]);
		assertEquals(ranks[0], profiler.getRank(near));

		ResultSortedByResultProfile s = new ResultSortedByResultProfile(profiler);
		Vector v = new Vector(Arrays.asList(new Result[] { far, neither, near }));
		// Ascending order puts the best rank first.
		assertEquals("a#3 c#5 b#4", names(s.getSort(v).elements()));
		s.setAscendantOrder(false);
		assertEquals("b#4 c#5 a#3", names(s.getSort(v).elements()));

		// "rmi" occurs twice in the wanted entry, in title and abstract, so it alone is at rank 1.
		// Words seen once are at rank 2, lower-cased and sorted.
		assertEquals("Text+ rmi", profiler.getFirstKeyword(true, QueryProfiler.TEXT_TYPE, 1).toString());
		assertEquals("Text+ callbacks, java, servers", profiler.getFirstKeyword(true, QueryProfiler.TEXT_TYPE, 2).toString());
		// Rank 1 of the unwanted entry holds both its words, since each occurs once.
		assertEquals("Text+ rmi Text- beans, coffee", names(profiler.getKeysAtRank(1)));
		assertEquals(2, profiler.getEntryCount());

		// A new, equal entry removes the stored one, so removal does not go by identity.
		profiler.removeEntry(new ProfileEntry(QueryProfiler.TEXT_TYPE, true, wanted));
		assertEquals(1, profiler.getEntryCount());
		assertEquals(unwanted, ((ProfileEntry) profiler.getAllEntries().nextElement()).getResult());
	}

	@Test
	public void whatTheProfilerRefusesBecomesAClientError() throws ClientException {
		QueryProfiler profiler = new QueryProfiler();
		Result r = result("web", 1, "title", "Java");
		String[] expected = { "profile.error.removeEntry", "profile.error.entries", "profile.error.type" };
		for (int i = 0; i < expected.length; i++) {
			try {
				// The profiler is empty here, so this entry cannot be found.
				if (i == 0) profiler.removeEntry(new ProfileEntry(QueryProfiler.TEXT_TYPE, true, r));
				if (i == 1) profiler.getEntriesOfType("Image", true);
				if (i == 2) profiler.getFirstKeyword(true, "Image", 1);
				fail(expected[i]);
			} catch (ClientException e) {
				assertEquals(expected[i], e.getMessage());
			}
		}
		try {
			// A list of only blanks and commas names no attribute and is refused.
			profiler.setRelevantAttributes(QueryProfiler.TEXT_TYPE, " , ");
			fail();
		} catch (ClientException e) {
			assertTrue(e.getMessage().startsWith("Relevant attributes parameter"));
		}
	}
}

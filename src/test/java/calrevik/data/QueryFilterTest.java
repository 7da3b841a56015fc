/*
 * Runs results through an EditableQuery on the News domain and checks that replicates merge,
 * constraints filter and kept results are scored. It also checks the brace syntax that DataUtility
 * parses into Constraint objects, and how bad operators or values are refused. createQuery looks
 * up its domain in config 0, which other test classes rebuild or replace, so the tree is reloaded
 * before each test.
 */
package calrevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * A query built through DataFactory gathers results from two back-ends:
 * replicates are merged, results failing a constraint are dropped, the others
 * are ranked.
 */
public class QueryFilterTest {

	@Before
	public void serverTree() throws Exception {
		DomainConfigTest.loadServerTree(DomainConfigTest.domainsConf());
	}

	/**
	 * Builds a result tagged with its backend name, holding a title and a URL attribute; the merge
	 * test varies the URL.
	 */
	public static EditableResult result(String backend, String title, String url) throws DataException {
		EditableResult r = DataFactory.createResult(backend);
		r.addAttribute(DataFactory.createAttribute("title", title));
		r.addAttribute(DataFactory.createAttribute(DataConstants.URL_ATTRIBUTE_LABEL, url));
		return r;
	}

	@Test
	public void mergesReplicatesDropsFailuresAndRanks() throws Exception {
		EditableQuery query = DataFactory.createQuery(7L, "java",
				DomainConfig.getConfig(0L).getDomain("News"));
		query.addConstraint(DataFactory.createConstraint("title", Constraint.CONTAINS, "java"));

		Vector results = new Vector();
		results.addElement(result("News/cnn", "Java news today", "http://news.example/java/"));
		results.addElement(result("News/bbc", "Java news today", "http://news.example/java/index.html"));
		results.addElement(result("News/cnn", "Weather report", "http://news.example/weather"));
		// Three results go in but two are counted. The cnn and bbc Java results, whose URLs differ
		// only by a trailing index.html, are expected to merge into one.
		assertEquals(2, query.addResults(results));

		// The weather result lacks java in its title, so only the merged Java result is left and
		// the query count drops to 1.
		Enumeration kept = query.filter(true);
		Result java = (Result) kept.nextElement();
		assertTrue(!kept.hasMoreElements());
		assertEquals(1, query.getNbrResults());
		assertEquals("Java news today", java.getAttribute("title").getValue());
		String score = java.getAttribute(DataConstants.SCORE_ATTRIBUTE_LABEL).getValue();
		// The score is expected as a three-digit string that parses to a positive int.
		assertEquals(3, score.length());
		assertTrue(Integer.parseInt(score) > 0);
	}

	@Test
	public void constraintsParseFromQueryStrings() throws Exception {
		// Each constraint is a brace group of attribute, operator and value. A single-quoted value
		// may contain commas, and toEval gives the operator followed by the unquoted value.
		List constraints = DataUtility.getConstaintsFromString(
				"{title,CONTAINS,'java, or c'}{size,>=,10}");
		assertEquals(2, constraints.size());
		Constraint c = (Constraint) constraints.get(0);
		assertEquals("java, or c", c.getValue());
		assertEquals(Constraint.CONTAINS, c.getOp());
		assertEquals(Constraint.EQUAL_GREATER, ((Constraint) constraints.get(1)).getOp());
		assertEquals("CONTAINS java, or c", c.toEval());
	}

	@Test(expected = DataException.class)
	public void unknownOperatorIsRefused() throws Exception {
		// LIKE is not an operator the parser accepts, so parsing must throw.
		DataUtility.getConstaintsFromString("{title,LIKE,'java'}");
	}

	@Test
	public void invalidConstraintSyntaxIsExplained() {
		try {
			// The > operator needs a numeric value. The thrown message must name the attribute,
			// and DataUtility.explain must then return text.
			DataFactory.createConstraint("size", Constraint.GREATER, "ten");
			throw new AssertionError("a non-numeric value for > is refused");
		} catch (DataException e) {
			assertNotNull(DataUtility.explain());
			assertTrue(e.getMessage().indexOf("size") != -1);
		}
	}
}

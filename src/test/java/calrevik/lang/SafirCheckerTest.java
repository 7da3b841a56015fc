/*
 * Validates constraint expressions with SafirChecker after loading the English message bundle.
 * Each case checks the error id left in why_ and the start of the text that explain() gives for
 * it. The bundle is loaded once for the class, before any check runs.
 */
package calrevik.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import calrevik.util.ResourceBundle;
import calrevik.util.ServerResourceManagerImpl;

/**
 * What a user typed is checked and the error explained.
 */
public class SafirCheckerTest {

	@BeforeClass
	public static void loadMessages() throws Exception {
		ResourceBundle.init(new ServerResourceManagerImpl());
		ResourceBundle.loadBundle("en");
	}

	private final SafirChecker checker = new SafirChecker();

	/**
	 * One checker serves every case, so each failure relies on validate replacing why_. The
	 * explain text is also the assertion message, shown when its prefix does not match.
	 */
	private void assertError(String expr, int id, String explained) {
		assertFalse(checker.validate("db", expr));
		assertEquals(id, checker.why_.getId());
		assertTrue(checker.explain(), checker.explain().startsWith(explained));
	}

	@Test
	public void explainsTheError() {
		assertTrue(checker.validate("db", "CONTAINS (java OR tea) AND \"coffee bean\""));
		assertError("CONTAINS (java AND coffee", SafirException.MISSING_PAREN,
				"The constraint ends too early: a parenthesis or an operand is missing. [CONTAINS (java AND coffee]");
		assertError("LIKE java", SafirException.INVALID_OP, "Unexpected operator or term: LIKE. [LIKE java]");
		assertError("CONTAINS java )", SafirException.INVALID_OP, "Unexpected operator or term: ).");
		// 2001 is not a leap year, so February 29 is refused as a date.
		assertError("AFTER 2001-02-29", SafirException.INVALID_DATE, "Invalid date (expected YYYY-MM-DD). [2001-02-29]");
		// An unclosed quote is reported as a syntax error, not as a missing parenthesis.
		assertError("CONTAINS \"coffee", SafirException.SYNTAX_ERROR, "The constraint contains an invalid character");
	}

	@Test
	public void outOfRangeMonthOrDayIsInvalid() {
		assertError("AFTER 2001-13-01", SafirException.INVALID_DATE, "Invalid date (expected YYYY-MM-DD). [2001-13-01]");
		assertError("BEFORE 2001-06-00", SafirException.INVALID_DATE, "Invalid date (expected YYYY-MM-DD). [2001-06-00]");
	}
}

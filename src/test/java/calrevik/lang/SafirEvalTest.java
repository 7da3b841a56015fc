/*
 * Checks the true or false answer SafirEval gives for CONTAINS with words, phrases, boolean
 * operators, groups and proximity. It also checks ranges and comparisons on numbers and dates,
 * then malformed input, then SafirMatch scores.
 */
package calrevik.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Constraints evaluated against attribute values, as ResultFilterer and ResultRanker do.
 * One evaluator serves every case, so the parser's stream is reused after each walk.
 */
public class SafirEvalTest {

	/**
	 * Word positions for the proximity cases: Java is word 0, coffee is word 4 and bean is word 5.
	 */
	private static final String TEXT = "Java is a hot coffee bean from the island";

	private final SafirEval eval = new SafirEval();

	@Test
	public void wordsMatchInsideWordsAndPhrasesOnWordBoundaries() {
		assertTrue(eval.validate(TEXT, "CONTAINS JAVA"));
		// A bare word matches inside a longer word (offe in coffee), and matching ignores case
		// (JAVA).
		assertTrue(eval.validate(TEXT, "CONTAINS offe"));
		assertFalse(eval.validate(TEXT, "CONTAINS tea"));
		assertTrue(eval.validate(TEXT, "CONTAINS \"coffee bean\""));
		// A phrase must match whole words in order, so both "coffee be" and "bean coffee" fail.
		assertFalse(eval.validate(TEXT, "CONTAINS \"coffee be\""));
		assertFalse(eval.validate(TEXT, "CONTAINS \"bean coffee\""));
	}

	@Test
	public void booleanOperatorsAndGroups() {
		assertTrue(eval.validate(TEXT, "CONTAINS java AND \"coffee bean\""));
		// Two terms with no operator between them are expected to act as AND.
		assertTrue(eval.validate(TEXT, "CONTAINS java bean"));
		assertFalse(eval.validate(TEXT, "CONTAINS java AND tea"));
		assertTrue(eval.validate(TEXT, "CONTAINS tea OR island"));
		assertTrue(eval.validate(TEXT, "CONTAINS java ANDNOT tea"));
		assertFalse(eval.validate(TEXT, "CONTAINS java ANDNOT bean"));
		assertTrue(eval.validate(TEXT, "CONTAINS (tea OR island) AND java"));
		assertFalse(eval.validate(TEXT, "CONTAINS (tea OR milk) AND java"));
	}

	@Test
	public void nearTakesEitherOrderAndWithinOnlyLeftToRight() {
		// java (word 0) and coffee (word 4) are 4 apart, so NEAR(4) holds and NEAR(3) fails.
		// WITHIN(4) holds only when the left term comes first in the text.
		assertTrue(eval.validate(TEXT, "CONTAINS java NEAR(4) coffee"));
		assertFalse(eval.validate(TEXT, "CONTAINS java NEAR(3) coffee"));
		assertTrue(eval.validate(TEXT, "CONTAINS coffee NEAR(4) java"));
		assertTrue(eval.validate(TEXT, "CONTAINS java WITHIN(4) coffee"));
		assertFalse(eval.validate(TEXT, "CONTAINS coffee WITHIN(4) java"));
		assertTrue(eval.validate(TEXT, "CONTAINS java NEAR \"coffee bean\""));
	}

	@Test
	public void rangesAndComparisons() {
		assertTrue(eval.validate("2001-06-15", "BETWEEN 2001-01-01,2002-01-01"));
		// A space after the comma between the bounds is accepted.
		assertFalse(eval.validate("2003-06-15", "BETWEEN 2001-01-01, 2002-01-01"));
		assertTrue(eval.validate("3", "BETWEEN 1,5"));
		// Negative and decimal bounds parse, and 7.5 lies above 5.
		assertFalse(eval.validate("7.5", "BETWEEN -1.5,5"));
		assertTrue(eval.validate("7", "> 5"));
		assertFalse(eval.validate("7", "<= 5"));
		assertTrue(eval.validate("2001-06-15", "AFTER 2001-01-01"));
		assertFalse(eval.validate("2001-06-15", "BEFORE 2001-01-01"));
	}

	@Test
	public void badInputIsFalse() {
		// Malformed expressions yield false rather than an exception.
		assertFalse(eval.validate(TEXT, "CONTAINS \"coffee"));
		assertFalse(eval.validate("3", "BETWEEN one,five"));
		assertFalse(eval.validate(TEXT, "CONTAINS (java"));
		assertFalse(eval.validate(TEXT, "LIKE java"));
	}

	@Test
	public void nonNumericValueIsOutsideANumericRange() {
		assertFalse(eval.validate("n/a", "BETWEEN 1,5"));
	}

	@Test
	public void matchScoresTheTermsFound() {
		SafirMatch match = new SafirMatch();
		// One found term is expected to score 57 and a missing term 0. explicitCleanUp is called
		// before the two-term expression, which is expected to score 60.
		assertEquals(57, match.matches(TEXT, "CONTAINS java"));
		assertEquals(0, match.matches(TEXT, "CONTAINS tea"));
		match.explicitCleanUp();
		assertEquals(60, match.matches(TEXT, "CONTAINS java AND coffee"));
	}
}

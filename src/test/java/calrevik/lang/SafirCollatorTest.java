/*
 * Checks SafirCollator substring and equality matching at two strengths. At strength 0 both
 * accents and case are ignored; at strength 1 case is still ignored but accents count.
 */
package calrevik.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Matching follows the collation strength (the filter level).
 */
public class SafirCollatorTest {

	@Test
	public void primaryStrengthIgnoresAccentsAndCase() {
		SafirCollator collator = new SafirCollator(0);
		// The match start index is returned, or -1 when there is none: CAFE starts at index 3 of
		// "Un café crème", and the wildcard rem starts at index 9.
		assertEquals(3, collator.isSubString("Un café crème", "CAFE", SafirCollator.EXACT_MATCH));
		assertEquals(9, collator.isSubString("Un café crème", "rem", SafirCollator.WILDCARD_MATCH));
		assertTrue(collator.isEquals("Café Crème", "cafe creme"));
		// SafirEval built with strength 0 is expected to apply the same accent-blind matching to
		// CONTAINS.
		assertTrue(new SafirEval(0).validate("Un café crème", "CONTAINS cafe"));

		collator.setStrength(1);
		assertEquals(-1, collator.isSubString("Un café crème", "cafe", SafirCollator.EXACT_MATCH));
		assertEquals(3, collator.isSubString("Un café crème", "CAFÉ", SafirCollator.EXACT_MATCH));
		assertFalse(collator.isEquals("Café Crème", "cafe creme"));
	}
}

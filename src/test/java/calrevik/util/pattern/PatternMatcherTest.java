/*
 * Checks PatternMatcher offsets in one English text, using a primary-strength collator so case and
 * accents are ignored, with and without a word BreakIterator.
 */
package calrevik.util.pattern;

import static org.junit.Assert.assertEquals;

import java.text.BreakIterator;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.text.StringCharacterIterator;
import java.util.Locale;

import org.junit.Test;

public class PatternMatcherTest {

	private static PatternMatcher matcher(String pattern, String text, boolean words) {
		RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
		// Primary strength makes "Cät" equal to "cat", which is why the search from 17 stops at
		// offset 30.
		collator.setStrength(Collator.PRIMARY);
		return new PatternMatcher(pattern, new StringCharacterIterator(text), collator,
				words ? BreakIterator.getWordInstance(Locale.ENGLISH) : null, Locale.ENGLISH);
	}

	@Test
	public void wordBoundariesOnlyWhenABreakIteratorIsGiven() {
		String text = "concatenate the cat, then the Cät";
		// Without word breaks the first hit is the "cat" inside "concatenate" at 3; with them it
		// is the word "cat" at 16.
		assertEquals(3, matcher("cat", text, false).firstMatch());
		assertEquals(16, matcher("cat", text, true).firstMatch());
		assertEquals(30, matcher("cat", text, true).matchFrom(17));
		assertEquals(-1, matcher("cat", text, true).matchFrom(31));
		assertEquals(-1, matcher("dog", text, false).firstMatch());
	}
}

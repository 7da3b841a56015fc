package calrevik.util.pattern;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.CollationElementIterator;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

/**
 * Finds a pattern in a text the way a collator compares strings: at primary
 * strength "Resume" is found in "a résumé", at tertiary strength it is not.
 * The text and the pattern are compared as sequences of collation elements,
 * keeping only the parts the collator's strength looks at.  With a
 * BreakIterator a match must begin and end on one of its boundaries; a null
 * BreakIterator puts no restriction on where a match stands.
 */
public class PatternMatcher {

  private String            pattern;
  private String            text;
  private RuleBasedCollator collator;
  private BreakIterator     breaker;
  private int               mask;
  private int[]             patternKeys;
  private int               textCount;      // collation elements kept from the text
  private int[]             textKeys;
  private int[]             textStarts;
  private int[]             textEnds;

  /** The locale is the one the collator and the BreakIterator were made for. */
  public PatternMatcher(String pattern, CharacterIterator text, RuleBasedCollator collator,
                        BreakIterator breaker, Locale locale) {
    StringBuffer buffer = new StringBuffer();
    for (char c = text.first(); c != CharacterIterator.DONE; c = text.next()) {
      buffer.append(c);
    }
    this.pattern = pattern;
    this.text = buffer.toString();
    this.collator = collator;
    this.breaker = breaker;
    switch (collator.getStrength()) {
      case Collator.PRIMARY:
        mask = 0xffff0000;
        break;
      case Collator.SECONDARY:
        mask = 0xffffff00;
        break;
      default:
        mask = 0xffffffff;
    }
  }

  /** Index of the first match in the text, or -1. */
  public int firstMatch() {
    return matchFrom(0);
  }

  /** Index of the first match beginning at or after pos, or -1. */
  public int matchFrom(int pos) {
    if (patternKeys == null) {
      prepare();
    }
    int m = patternKeys.length;
    if (m == 0) {
      return -1;
    }
    for (int i = 0; i + m <= textCount; i++) {
      int start = textStarts[i];
      if (start < pos || start == textEnds[i]) {
        continue;                       // before pos, or inside an expanded char
      }
      int j = 0;
      while (j < m && textKeys[i + j] == patternKeys[j]) {
        j++;
      }
      if (j < m) {
        continue;
      }
      int end = textEnds[i + m - 1];
      if (i + m < textCount && textStarts[i + m] == textEnds[i + m]) {
        continue;                       // ends inside an expanded char
      }
      if (breaker != null && !(breaker.isBoundary(start) && breaker.isBoundary(end))) {
        continue;
      }
      if (collator.getStrength() == Collator.IDENTICAL && !text.substring(start, end).equals(pattern)) {
        continue;
      }
      return start;
    }
    return -1;
  }

  /** Collation keys of the pattern, and of the text with the span of each one. */
  private void prepare() {
    int n = text.length() + 1;
    textKeys = new int[n];
    textStarts = new int[n];
    textEnds = new int[n];
    CollationElementIterator it = collator.getCollationElementIterator(text);
    int start = it.getOffset();
    for (int e = it.next(); e != CollationElementIterator.NULLORDER; e = it.next()) {
      int end = it.getOffset();
      if ((e & mask) != 0) {
        if (textCount == textKeys.length) {
          textKeys = grow(textKeys);
          textStarts = grow(textStarts);
          textEnds = grow(textEnds);
        }
        textKeys[textCount] = e & mask;
        textStarts[textCount] = start;
        textEnds[textCount++] = Math.max(end, start);
      }
      start = end;
    }
    if (breaker != null) {
      breaker.setText(text);
    }
    it = collator.getCollationElementIterator(pattern);
    int[] keys = new int[pattern.length() * 2 + 1];
    int count = 0;
    for (int e = it.next(); e != CollationElementIterator.NULLORDER; e = it.next()) {
      if ((e & mask) != 0) {
        if (count == keys.length) {
          keys = grow(keys);
        }
        keys[count++] = e & mask;
      }
    }
    patternKeys = new int[count];
    System.arraycopy(keys, 0, patternKeys, 0, count);
  }

  private static int[] grow(int[] array) {
    int[] bigger = new int[array.length * 2];
    System.arraycopy(array, 0, bigger, 0, array.length);
    return bigger;
  }
}

package calrevik.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of a first iterator, then over those of a
 * second one (which may be null).
 */
public class ConcatIterator implements Iterator {

  private Iterator first;
  private Iterator second;

  public ConcatIterator(Iterator first, Iterator second) {
    this.first = first;
    this.second = second;
  }

  public boolean hasNext() {
    return (first != null && first.hasNext()) || (second != null && second.hasNext());
  }

  public Object next() {
    if (first != null && first.hasNext()) return first.next();
    if (second != null) return second.next();
    throw new NoSuchElementException();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}

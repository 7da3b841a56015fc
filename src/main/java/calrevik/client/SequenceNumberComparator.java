/*
 * Orders results by ascending sequence number by subtraction; e.g. 3 and 7 give -4, placing 3
 * first.
 */
package calrevik.client;

import java.util.Comparator;

import calrevik.data.Result;

class SequenceNumberComparator implements Comparator {
  public int compare(Object result1, Object result2) {
    return ((Result) result1).getSequenceNumber() -
            ((Result) result2).getSequenceNumber();
  }
}

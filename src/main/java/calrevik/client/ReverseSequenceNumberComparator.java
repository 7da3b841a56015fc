/*
 * Orders results by descending sequence number; e.g. 3 and 7 give 4, placing 7 first.
 */
package calrevik.client;

import java.util.Comparator;

import calrevik.data.Result;

class ReverseSequenceNumberComparator implements Comparator {
  public int compare(Object result1, Object result2) {
      return ((Result) result2).getSequenceNumber() -  ((Result) result1).getSequenceNumber();
  }
}

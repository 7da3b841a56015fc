/*
 * Orders results ascending by the overview string that ResultSortedByOverview.overviewOf computes
 * for each, using the overview object supplied at construction.
 */
package calrevik.client;

import java.util.Comparator;

import calrevik.data.Result;

class OverviewComparator implements Comparator {
  final ResultSortedByOverview overview;

  OverviewComparator(ResultSortedByOverview overview) {
      this.overview = overview;
  }
  
  public int compare(Object result1, Object result2) {
      Result r1 = (Result)result1;
      Result r2 = (Result)result2;
      return ResultSortedByOverview.overviewOf(overview, r1).compareTo(ResultSortedByOverview.overviewOf(overview, r2));
  }
}

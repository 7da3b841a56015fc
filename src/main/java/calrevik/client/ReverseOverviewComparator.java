/*
 * Orders results by descending overview string by comparing the second result's string against the
 * first's; otherwise it matches OverviewComparator.
 */
package calrevik.client;

import java.util.Comparator;

import calrevik.data.Result;

class ReverseOverviewComparator implements Comparator {
  final ResultSortedByOverview overview;

  ReverseOverviewComparator(ResultSortedByOverview overview) {
      this.overview = overview;
  }
  
  public int compare(Object result1, Object result2) {
      Result r1 = (Result)result1;
      Result r2 = (Result)result2;
      String s1 = ResultSortedByOverview.overviewOf(overview, r1);
      return ResultSortedByOverview.overviewOf(overview, r2).compareTo(s1);
  }
}

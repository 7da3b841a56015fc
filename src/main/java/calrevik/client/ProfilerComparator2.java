/*
 * Orders results by descending profiler rank, ranking both in a single getRanks call; e.g. ranks 5
 * and 2 return -1, so the first result sorts earlier.
 */
package calrevik.client;

import java.util.Comparator;

import calrevik.data.Result;

class ProfilerComparator2 implements Comparator {
  QueryProfiler profiler;

  ProfilerComparator2(QueryProfiler profiler) {
      this.profiler = profiler;
  }
  
  public int compare(Object result1, Object result2) {
    int[] ranks = profiler.getRanks(new Result[] {
      (Result)result1, (Result)result2
    });
    int i = ranks[0] - ranks[1];
    if (i < 0) {
        return 1;
    }
    return (i <= 0 ? 0 : -1);  
  }
}

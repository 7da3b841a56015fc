/*
 * Puts unmarked results before marked ones; two results with the same mark compare equal, so a
 * stable sort keeps their existing order.
 */
package calrevik.client;

import java.util.Comparator;

import calrevik.data.Result;

class MarkedComparator2 implements Comparator {

    public int compare(Object result1, Object result2) {
       boolean marked1 = ((Result)result1).isMarked();
       boolean marked2 = ((Result)result2).isMarked();
       if (marked1 == marked2)
         return 0;
       else if (marked1)
         return 1;
       else
         return -1;    
    }

  }

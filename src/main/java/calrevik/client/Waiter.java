/*
 * Lets threads wait on a shared lock object and learn whether they woke by notification or
 * timeout. await registers a fresh key as PENDING, waits, then reads the key's cause back and
 * removes it. wakeAll notifies every waiter and marks each registered key NOTIFIED, so a waiter
 * whose key is still PENDING after waking reports TIMED_OUT.
 */
package calrevik.client;

import java.util.HashMap;
import java.util.Iterator;

class Waiter {

    private Object lock;
    public final static int PENDING = 1;
    public final static int TIMED_OUT = 2;
    public final static int NOTIFIED = 3;
    private HashMap pendingMap = new HashMap(2);

    Waiter(Object lock) {
        this.lock = lock;
    }

    protected int await(long timeout) throws InterruptedException {
      int cause;
      synchronized (lock) {
        Object key = new Object();
        Integer causePending = new Integer(PENDING);
        pendingMap.put(key, causePending);
        // A timeout of zero or less waits with no limit.
        if (timeout <= 0)
            lock.wait();
        else
            lock.wait(timeout);       
        cause = ((Integer)pendingMap.get(key)).intValue();
        if (cause == PENDING)
            cause = TIMED_OUT;
        pendingMap.remove(key);
      }
      return cause;
    }

    protected void wakeAll() {
      synchronized (lock) {
       lock.notifyAll();
       // Marking happens under the same lock, so waiters cannot read their cause until wakeAll has
       // marked every key.
       if(pendingMap.size()>0){
           Iterator it = pendingMap.keySet().iterator();
           while(it.hasNext()){
               Object key = it.next();
               pendingMap.put(key, new Integer(NOTIFIED));               
           }
       }    
     }
   }
}

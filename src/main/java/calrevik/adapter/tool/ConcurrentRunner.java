/*
 * Runs one search on its own thread and stores any failure so the thread that started it can
 * rethrow it after join. WrapperProfiler starts several of these at once.
 */
package calrevik.adapter.tool;

import java.util.Vector;

class ConcurrentRunner extends Thread {

    private WrapperRunner runner;

    private String query;

    private Throwable error;

    private int expectedResults;

    ConcurrentRunner(WrapperRunner runner, String query, int expectedResults) {
        this.runner = runner;
        this.query = query;
        this.expectedResults = expectedResults;
    }

    public void run() {
        error = null;
        try {
            Vector results = runner.search(query);
            // A negative expected count turns off the result-count check, as in the memory-test
            // runs that pass -1.
            if (expectedResults >= 0 && results.size() != expectedResults) {
                throw new Exception(
                    "Unexpected number of results : "
                        + results.size()
                        + " instead of "
                        + expectedResults);
            }
        }
        catch (Throwable e) {
            error = e;
        }
    }

    /**
     * Call this only after join has returned. It rethrows the stored failure unchanged, including
     * a result-count mismatch.
     */
    public void checkException() throws Throwable {
        if (error != null) {
            throw error;
        }
    }
}

/*
 * Measures a wrapper backend under load. It runs batches of simultaneous searches, each on a new
 * WrapperRunner and its own thread, and checks result counts, timing, memory growth and thread
 * count. runMemoryTest warms the wrappers up, collects garbage and takes a thread snapshot. It
 * then samples used memory after each batch and fits a line through the samples; a relative slope
 * above the threshold, or more threads at the end than at the start, fails the test. The public
 * test methods are synchronized and share the sample and timing fields.
 */
package calrevik.adapter.tool;

public final class WrapperProfiler {

    private String backendName;

    private String configDir;

    /**
     * Largest accepted slope of used memory per batch, relative to the mean sample. With 0.02,
     * growth of more than about 2 percent of the average per batch counts as a leak.
     */
    private static float leakThreshold = 0.02f;

    private long elapsedMillis;

    private long initialMemory;

    private long finalMemory;

    private long[] memorySamples = null;

    public WrapperProfiler(String backendName, String configDir) {
        this.backendName = backendName;
        this.configDir = configDir;
    }

    /**
     * Releases the allocator that WrapperRunner holds statically, which affects every runner in
     * the process.
     */
    public static void shutdown() {
        WrapperRunner.shutdown();
    }

    public synchronized void runConcurrentTest(
        int numberOfSimultaneousSearches, int numberOfTimes, String searchString, int expectedNumberOfResults)
        throws Throwable {
        runConcurrentTest(numberOfSimultaneousSearches, numberOfTimes, searchString, null, null, expectedNumberOfResults);
    }

    public synchronized void runConcurrentTest(
        int numberOfSimultaneousSearches, int numberOfTimes, String searchString, String login, String password,
        int expectedNumberOfResults) throws Throwable {
        memorySamples = null;
        // Runs at least one batch even when numberOfTimes is zero or negative. Clearing the
        // samples first makes getUsedMemory return null after a concurrent test.
        for (int i = 0; i < Math.max(numberOfTimes, 1); i++) {
            runConcurrentSearches(numberOfSimultaneousSearches, login, password, searchString, expectedNumberOfResults);
        }
    }

    public synchronized long runMemoryTest(int numberOfSimultaneousSearches, int numberOfTimes, String searchString)
        throws Throwable {
        return runMemoryTest(numberOfSimultaneousSearches, numberOfTimes, searchString, null, null);
    }

    public synchronized long runMemoryTest(
        int numberOfSimultaneousSearches, int numberOfTimes, String searchString, String login, String password)
        throws Throwable {
        memorySamples = null;
        //Initialize wrappers.
        runConcurrentSearches(1, login, password, searchString, -1);
        runConcurrentSearches(numberOfSimultaneousSearches, login, password, searchString, -1);

        // Collect memory
        collectGarbage();

        // save threads list
        Thread[] threadsBefore = listThreads();

        elapsedMillis = 0;

        float slope =
            runMemoryIterations(
                numberOfTimes,
                numberOfSimultaneousSearches,
                login,
                password,
                searchString);

        // Collect memory
        collectGarbage();

        // check thread leak
        checkThreadLeak(threadsBefore, listThreads());

        // check memory leak
        checkMemoryLeak(slope);

        // Average milliseconds per search. For example, 5 batches of 4 searches taking 2000 ms in
        // total give 2000 / 20 = 100. A zero in either count makes this integer division throw
        // ArithmeticException.
        return elapsedMillis / (numberOfTimes * numberOfSimultaneousSearches);
    }

    /**
     * Index 0 is the baseline taken before the first batch. The value is null before any memory
     * test and after a concurrent test.
     */
    public long[] getUsedMemory() {
        return memorySamples;
    }

    public synchronized void runReloadTest(int numberOfTimes, String searchString) throws Throwable {
        runReloadTest(numberOfTimes, searchString, null, null);
    }

    public synchronized void runReloadTest(int numberOfTimes, String searchString, String login, String password)
        throws Throwable {
        // Both overloads end here by throwing.
        throw new UnsupportedOperationException("Reload test is not supported yet.");
    }

    private float runMemoryIterations(
        int numberOfTimes, int numberOfSimultaneousSearches, String login, String password, String searchString)
        throws Throwable {
        // One extra slot holds the baseline, so numberOfTimes batches give numberOfTimes + 1
        // samples.
        memorySamples = new long[numberOfTimes + 1];
        memorySamples[0] = usedMemory();
        initialMemory = memorySamples[0];

        for (int i = 0; i < numberOfTimes; i++) {
            // Only the search batch is timed. The garbage collection and sampling after it are
            // left out of elapsedMillis.
            long startTime = System.currentTimeMillis();
            runConcurrentSearches(numberOfSimultaneousSearches, login, password, searchString, -1);
            long stopTime = System.currentTimeMillis();
            System.gc();
            memorySamples[i + 1] = usedMemory();

            elapsedMillis += stopTime - startTime;
        }
        finalMemory = memorySamples[numberOfTimes];
        return computeLeakSlope(memorySamples);
    }

    /**
     * Least-squares slope of the samples, each divided by their mean, against the sample index.
     * For samples 100, 102 and 104 the mean is 102 and the index mean is 1. Then sumXY =
     * (-1)(100/102 - 1) + (1)(104/102 - 1) = 4/102 and sumX2 = 2, so the slope is about 0.0196,
     * just under 0.02.
     */
    private float computeLeakSlope(long[] sampledArray) {
        int i;
        float yAve = 0;
        for (i = 0; i < sampledArray.length; i++) {
            yAve += (float) sampledArray[i];
        }
        yAve = yAve / sampledArray.length;
        float xAve = 0;
        for (i = 0; i < sampledArray.length; i++) {
            xAve += (float) i;
        }
        xAve = xAve / sampledArray.length;

        float sumXY = 0; //sum(x-xAve)*(y/yAve-1)
        float sumX2 = 0; //sum(x-xAve)^2

        for (i = 0; i < sampledArray.length; i++) {
            float x_xAve = (float) i - xAve;
            float y_yAve_1 = (float) sampledArray[i] / yAve - 1;
            float add1 = x_xAve * y_yAve_1;
            float add2 = x_xAve * x_xAve;
            sumXY += add1;
            sumX2 += add2;
        }
        // With a single sample sumX2 is zero and the float division gives NaN. NaN never compares
        // greater than the threshold, so checkMemoryLeak passes.
        float ret = sumXY / sumX2;
        return ret;
    }

    private void checkMemoryLeak(float linearCoefficient) throws Exception {
        if (linearCoefficient > leakThreshold) {
            throw new Exception(
                "Memory leak detected (linear regression coefficient="
                    + linearCoefficient
                    + ", there was "
                    + initialMemory
                    + " bytes used after wrappers initialization, there is now "
                    + finalMemory
                    + " bytes used.");
        }
    }

    private static void checkThreadLeak(Thread[] oldThreads, Thread[] newThreads) throws Exception {
        // Compares counts only, so one thread ending and another starting cancel out.
        if (oldThreads.length < newThreads.length) {
            throw new Exception(
                "Thread leak, there was "
                    + oldThreads.length
                    + " threads after wrappers initialization, there is "
                    + newThreads.length
                    + " threads now.");
        }
    }

    public static Thread[] listThreads() {
        // The array is sized from activeCount, which is an estimate. enumerate fills at most that
        // many slots and leaves the rest null, so checkThreadLeak is in effect comparing the two
        // activeCount values.
        Thread[] threads = new Thread[Thread.currentThread().getThreadGroup().activeCount()];
        Thread.currentThread().getThreadGroup().enumerate(threads, true);
        return threads;
    }

    /**
     * Calls the garbage collector three times, waiting a second after each call.
     */
    private synchronized void collectGarbage() throws InterruptedException {
        System.gc();
        // wait requires holding this object's monitor, hence synchronized. Each wait releases the
        // monitor for up to a second, so another synchronized call on this profiler can enter
        // during the pause.
        this.wait(1000);
        System.gc();
        this.wait(1000);
        System.gc();
        this.wait(1000);
    }

    private void runConcurrentSearches(
        int numberOfSimultaneousSearches, String login, String password, String searchString,
        int expectedNumberOfResults) throws Throwable {
        ConcurrentRunner[] runners =
            createConcurrentRunners(
                numberOfSimultaneousSearches,
                login,
                password,
                searchString,
                expectedNumberOfResults);

        // Every thread is started before any join, so the searches overlap. Every thread is joined
        // before any checkException, so a failure is rethrown only after all searches have ended.
        for (int i = 0; i < runners.length; i++) {
            runners[i].start();
        }

        for (int i = 0; i < runners.length; i++) {
            runners[i].join();
        }
        for (int i = 0; i < runners.length; i++) {
            runners[i].checkException();
        }
    }

    private ConcurrentRunner[] createConcurrentRunners(
        int numberOfSimultaneousSearches, String login, String password, String searchString,
        int expectedNumberOfResults) throws Exception {
        WrapperRunner[] wrappers = new WrapperRunner[numberOfSimultaneousSearches];

        ConcurrentRunner[] runners = new ConcurrentRunner[numberOfSimultaneousSearches];
        for (int i = 0; i < runners.length; i++) {
            // Each search gets its own runner, and init runs for each one, building a domain per
            // runner. The allocator stays shared as a static in WrapperRunner.
            wrappers[i] = new WrapperRunner();
            wrappers[i].init(backendName, configDir);
            if (login != null) {
                wrappers[i].setLoginAndPwd(login, password);
            }
            runners[i] = new ConcurrentRunner(wrappers[i], searchString, expectedNumberOfResults);
        }

        return runners;
    }

    //return the used memory.
    public static long usedMemory() {
        Runtime rt = Runtime.getRuntime();
        // Heap in use: memory the JVM has reserved, minus the part of it that is still free.
        return rt.totalMemory() - rt.freeMemory();
    }
}

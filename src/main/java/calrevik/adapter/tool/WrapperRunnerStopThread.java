/*
 * Aborts a wrapper's current search after a fixed delay. WrapperRunner.prepareSearch starts one
 * with the runner's stop timeout in milliseconds. After sleeping, it prints a banner naming the
 * wrapper and the runner's current action, then calls abortCurrentSearch.
 */
package calrevik.adapter.tool;

import calrevik.adapter.serverapi.Wrapper;

class WrapperRunnerStopThread extends Thread {
    private Wrapper wrapper = null;
    private long timeout = 0;
    private WrapperRunner runner = null;

    public WrapperRunnerStopThread(Wrapper w, long timeout, WrapperRunner runner) {
        super();
        this.wrapper = w;
        this.timeout = timeout;
        this.runner = runner;
    }

    public void run() {
        try {
            // An interrupt during the sleep skips the abort and only prints an error banner.
            sleep(this.timeout);
            System.out.println(
                    "-------------------------------------------------------");
            System.out.println(
                    this.wrapper.getName()
                            + ": "
                            + " called to stop the current action <"
                            + this.runner.getAction()
                            + "> after "
                            + Long.toString(
                                    this.timeout));
            System.out.println(
                    "-------------------------------------------------------\n");
            this.wrapper.abortCurrentSearch();
        } catch (InterruptedException e) {
            System.out.println("####################ERROR##############");
            System.out.println(
                    this.wrapper.getName()
                            + ": "
                            + "Failed to stop, Caught:"
                            + e);
            System.out.println("##################################");
        }

    }
}

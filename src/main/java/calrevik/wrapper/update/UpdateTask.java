package calrevik.wrapper.update;

/**
 * Wrapper update task for a list of potential candidates to update.
 */

public interface UpdateTask extends Runnable {

    /**
     * Runs this task.
     */

    public void run();

    /**
     * Cancels this task.
     */

    public void cancel();
}

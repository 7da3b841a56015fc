package calrevik.server.control;

import java.util.Properties;

/**
 * Basic process launch and process control operations.
 */
interface ControlCommand {

    /**
     * Start a process.
     * @return <tt>true</tt> if it was successfull.
     */
    public boolean start(Properties props);

    /**
     * Evaluates if the processus associated to the control is running.
     * @return <tt>true</tt> if the running associated process is running.
     */
    public boolean isRunning();

    /**
     * Stop the process.
     */
    public void stop();

}

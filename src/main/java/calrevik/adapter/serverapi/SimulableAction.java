package calrevik.adapter.serverapi;

import java.io.File;
import java.io.PrintStream;

/**
 * A wrapper action can implement this interface to indicate to the
 * Wrapper framework on which mode it must be executed (simulated or not)
 *
 */
public interface SimulableAction {
    /**
     * Values returned by getMode(). NORMAL is 2, not 0, so an int left at its default of 0 reads
     * as RECORD rather than as normal execution.
     */
    public static final int RECORD = 0;
    public static final int PLAY = 1;
    public static final int NORMAL = 2;

    /**
     * @return the current action mode
     */
    public int getMode();
   
    /** 
     * @return the file to be used for the simulation, null if there is none 
     */ 
    public File getFile();

    /**
     * @return the stream that must be used to report that the target test 
     * file was not available, null if the wrapper doesn't do simulation
     */
    public PrintStream getWarningStream();
}

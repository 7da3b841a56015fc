package calrevik.server.control;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import calrevik.server.TrimmerLog;
import calrevik.util.PeriodicTimer;

/**
 *  A <i> PerfRecorder</i> wakes at each period (given by the "calrevik.perfRecorder.Period" property in seconds
 *  and default to 600) and writes a record into an ASCII tabulated file (the file path can be set by
 *  the "calrevik.perfRecorder.File" JAVA system property and default to "serverRecords.txt"; records go to
 *  stdout if the file cannot be opened). These records include:
 *  <ul>
 *  <li>  sample date
 *  <li>  JVM total Memory
 *  <li>  JVM free Memory
 *  <li>  number of connected clients
 *  <li>  number of received queries
 *  <li>  number of sent back results
 *  <li>  number of pending actions
 *  <li>  number of active brokers
 *  <li>  total number of brokers
 *  </ul>
 *
 * <p>Note that if the system property "calrevik.perfRecorder.ProfilingPeriod" is set (in seconds), then the
 *  java stack will be dumped on disk at most once per such period.
 */
public class PerfRecorder extends ConsoleServerListener implements calrevik.util.TickListener
{
    private PeriodicTimer recordTimer;
    private BufferedWriter writer;
    private long startTime;
    private int profilingPeriod;
    /**
     * Set at construction, so the first stack dump happens at least one profiling period after the
     * recorder is created.
     */
    private long lastDumpTime = System.currentTimeMillis(); 
    
    public final static String PROFILING_PERIOD_PROPERTY = "calrevik.perfRecorder.ProfilingPeriod";
    public final static String FILE_PROPERTY  = "calrevik.perfRecorder.File";
    public final static String DEFAULT_RECORD_FILE = "serverRecords.txt";
    public final static String PERIOD_PROPERTY  = "calrevik.perfRecorder.Period";

    /**
     *  Instanciate a new PerfRecorder which follows the specified server. 
     *  @param s The server to monitor.
     */
    public PerfRecorder( ServerMonitor s) throws ServerStartException
    {
        super( s);               
    }

    /**
     * Writes one tab-separated line, ending with a trailing tab. The column order must stay in
     * step with writeHeader. An IOException is logged and the next tick tries again.
     */
    private void writeSample()
    {           
        // access to the informations      
        Runtime runtime = Runtime.getRuntime();
        
        try{        
            // Seconds since the epoch. For example, 1700000000123 ms is written as 1700000000.
            writer.write( Long.toString((System.currentTimeMillis()/1000)));
            writer.write('\t');            
            writer.write( Long.toString( runtime.totalMemory()));
            writer.write('\t');
            writer.write( Long.toString( runtime.freeMemory()));
            writer.write('\t');
            writer.write( Integer.toString( server.getClientCount()));
            writer.write('\t');
            writer.write( Integer.toString( server.getQueryCount()));
            writer.write('\t');
            writer.write( Integer.toString( server.getReceivedCount()));
            writer.write('\t');
            writer.write( Integer.toString( server.getPendingCount()));
            writer.write('\t');
            writer.write( Integer.toString( server.getBlockedCount()));
            writer.write('\t');
            writer.write( Integer.toString( server.getBrokerCount()));
            writer.write('\t');        
            writer.newLine();
            writer.flush();
        }
        catch( IOException e)
        {
            TrimmerLog.dumpException( e);
        }
    }

    private void writeHeader() throws IOException
    {
        // Numbers the nine headers 1 to 9, so each data column can be matched by position.
        int i = 1;
        writer.write( i++ + ".Sample date (in seconds)");
        writer.write('\t');            
        writer.write( i++ + ".Total JVM memory (in bytes)");
        writer.write('\t');            
        writer.write( i++ + ".Available JVM memory (in bytes)");
        writer.write('\t');
        writer.write( i++ + ".Connected clients");    
        writer.write('\t');
        writer.write( i++ + ".Total received queries");    
        writer.write('\t');
        writer.write( i++ + ".Total returned results");    
        writer.write('\t');
        writer.write( i++ + ".Waiting actions");    
        writer.write('\t');
        writer.write( i++ + ".Active brokers");    
        writer.write('\t');
        writer.write( i++ + ".Total brokers");    
        writer.write('\t');      
        writer.newLine();
        writer.flush();
    }

    /**
     *  Called by the PeriodicTimer
     */
    public void onTick( Object o)
    {
        writeSample();
        long actualDate = System.currentTimeMillis(); 
        // dump the java stack if needed

        if( ( profilingPeriod != 0) && ( actualDate - lastDumpTime > profilingPeriod * 1000))
        {   
            TrimmerLog.dumpJavaStack();                      
            lastDumpTime = actualDate;
        }
    }

    /**
     *  Opens the record file and starts the periodic recording.
     */
    @Override
    public void onConnect( String host, int port)
    {        
        String fileName = System.getProperty( FILE_PROPERTY, DEFAULT_RECORD_FILE);
        
        try{
            // FileWriter truncates an existing record file, so each connect starts a new file with
            // its header.
            writer = new BufferedWriter( new FileWriter( fileName));
            writeHeader();
        }
        catch( IOException e)
        {
            System.out.println("Impossible to open record file. Caught:" + e);
            System.out.println("Will write records to stdout");
            // Records go to stdout from here on, but the absolute path printed below is still the
            // file name.
            writer = new BufferedWriter( new PrintWriter( System.out));               
        }

        startTime = System.currentTimeMillis();
        // Integer.getInteger returns the default of 600 seconds when the property is missing or
        // not a number. 600 becomes a 600000 ms period.
        int period = Integer.getInteger( PERIOD_PROPERTY, 600).intValue();
        recordTimer = new PeriodicTimer(period * 1000, this);
        profilingPeriod = Integer.getInteger( PROFILING_PERIOD_PROPERTY, 0).intValue();

        System.out.println("Performance recording started writing to:" + new File( fileName).getAbsolutePath()
        +" every "+period+" seconds.");

        if( profilingPeriod != 0)
            System.out.println("Dumping java stack to disk every:"+profilingPeriod+ " seconds.");
        
        System.out.println("Recording started on host:"+ host + ":" + port);
    }

    @Override
    public void onShutdown()
    {
        // This is null if onConnect never ran. close() also flushes.
        if( writer != null)
        {
            try{
                writer.flush();
                writer.close();
            }
            catch( java.io.IOException e)
            {
                System.out.println("PerfRecorderTrimmer.shutdown(): caught:"+e);
                e.printStackTrace();
            }
        }
        
        if( recordTimer != null)
            recordTimer.cancel();
        
        writer = null;
        recordTimer = null;
        // This is called last because the base class clears server, which each tick reads. The
        // timer is cancelled before that.
        super.onShutdown();
    }
}

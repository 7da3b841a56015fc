package calrevik.server;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import calrevik.data.Query;
import calrevik.storeapi.Account;
import calrevik.util.ConfigRoot;
import calrevik.securityapi.Logger;

/**
 * This is the trimmer {@link Logger} implementation
 * that use file oriented logging to satisfy different needs.
 * Note: Most methods are static to allow transparent log on any other class either
 * in server or in the trimmer API.
 *
 * Note: The TrimmerLog initialization is lazy. It occurs when the singleton
 * initializes. Until then all the static log methods are valid and all
 * dump to the console.
 *
 * Properties driving the trimmers log are organized in 2 sets:
 *    logging mode: mode=[screen|file]
 *    logging file path: [error|access|trace]=name
 *
 * @see calrevik.securityapi.Logger
 */
public class TrimmerLog implements Logger {
  
  /**
   *  Custom property to define the logging mode to the screen or to a file.
   *  This value can either be 'screen' or 'file'.
   */
  public static final String LOG_MODE_PROPERTY = "calrevik.log.mode";
  
  /**
   *  Custom property, when it is 'on', it forces the singleTrace mode to 'on'.
   */
  public static final String LOG_TRACEMODE_PROPERTY = "calrevik.log.singleTrace";
  
  /** Version of the calreVik log/output interface. */
  public static final String DEFAULT_PROTOCOL ="CALREVIK/1.5";

  // log modes
  private static  boolean            singleTrace      = false;
    
  // Platform data - Access log file name and stream, as a resource path
  private static   String       accessFileName = null;
  /**
   * All three streams start on the console, so static calls made before a constructor runs still
   * print.
   */
  private static   PrintStream  accessStream   = System.out;
  
  // Platform data - Error log  file name and stream, as a resource path  
  private static   String       errorFileName  = null;
  private static   PrintStream  errorStream    = System.err;
  
  // Platform data - Trace log  file name and stream, as a resource path 
  private static   String       traceFileName  = null;
  private static   PrintStream  traceStream    = System.out;
  
  /**
   * A plain static flag: the first constructed instance configures the streams, and later ones
   * change nothing.
   */
  private static   boolean      initialized    = false;
  private static   boolean      screenMode     = false;
  private static   DateFormat   dateFormat     = null;
  
  /**
   * Constructor that is triggered when the singleton {@link Logger} instance
   * in the server is first retrieved.
   */
  public TrimmerLog() {
    if (! initialized){
      if (!ConfigRoot.isInitialized()){
         System.out.println("Warning: server properties were not initialized before creating logs. Using default configuration: file");
      }
        // This runs even when ConfigRoot is not initialized; the warning above is printed first.
        configure(ConfigRoot.getRoot());
        initialized = true;
      }
    }

  /**
   * Constructor that is triggered when the singleton {@link Logger} instance
   * in the server is first retrieved.
   */
  public TrimmerLog(String root) {
    if (! initialized){
      configure(root);
      initialized = true;
    }
  }

  public static boolean isInitialized(){
    return initialized;
  }
  
  /**
   * With null streams, every write method returns without output, and the stream getters return
   * null.
   */
  public static void desactivateLogging(){
    accessStream = null;
    errorStream = null;
    traceStream = null;
  }
  
  public static void forceLoggingToScreen(){
    if (accessStream != null && accessStream != System.out){
      accessStream.close();
    }
    if (errorStream != null && errorStream != System.err){
      errorStream.close();
    }
    if (traceStream != null && errorStream != System.err){
      traceStream.close();
    }
    // All three now write to the console, with trace going to standard error.
    accessStream = System.out;
    errorStream = System.err;
    traceStream = System.err;
    screenMode = true;
  }


  /**
   * Generic method to record log messages to the access log.
   */
  public static void log(String host, String prefix, String user,String method,String resource, String protocol, int status){
    // Only user and method are written: user "u" and method "GET" give <u DATE="...">GET</u>.
    // Host, prefix, resource, protocol and status do not appear.
    if (accessStream == null){
      return;
    }
    StringBuffer sb = new StringBuffer();
    appendOpenTag(sb, user);
    appendDate(sb);
    appendTagEnd(sb);
    sb.append(method);
    appendCloseTag(sb, user);

    accessStream.println(sb);
    accessStream.flush();
  }
  
  /**
   * Records an access to the trace log.
   */
  public static void accessMsg(String message) {
    traceMsg(message);
  }

  /**
   * Records an access to the error log.
   */
  public static void errorMsg(String message) {
    if (errorStream == null){
      return;
    }
    StringBuffer sb = new StringBuffer();
    appendOpenTag(sb, "ERROR");
    appendThread(sb);
    appendDate(sb);
    appendTagEnd(sb);
    sb.append(message);
    appendCloseTag(sb, "ERROR");
    
    errorStream.println(sb);
    errorStream.flush();
 }

   /**
   * Returns the unique log file stream.
   */
  public static PrintStream getLogStream() {
    return errorStream;
  }  
  
  /**
   * Returns the error log stream to be used by unsupported calls 
   * from legacy software modules.
   */
  public static PrintStream getErrorLogStream() {
    return errorStream;
  }

  /**
   * Returns the trace log stream.
   */
  public static PrintStream getTraceLogStream() {
    return traceStream;
  }

  /**
   * Records the exception to the error log or screen.
   */
  public static void dumpException(Throwable e) {
    if(errorStream == null){
      return;
    }
    // sb is the StringWriter's own buffer, so tags appended to sb and the trace written through
    // buffer stay in order: the trace lands between the open and close tags.
    StringWriter buffer = new StringWriter();
    StringBuffer sb = buffer.getBuffer();
    appendOpenTag(sb, "STACK");
    appendThread(sb);
    appendDate(sb);
    appendTagEnd(sb);
    writeStackTrace(buffer, e);
    appendCloseTag(sb, "STACK");
    
    errorStream.println(buffer);
    errorStream.flush();
  }


  public static void wrapperLoadMsg(String wrapper, String version){
    if (accessStream == null){
      return;
    }
    StringBuffer sb = new StringBuffer();
    appendOpenTag(sb, "LOAD");
    appendWrapper(sb, wrapper);
    appendAttribute(sb, "VERSION", version);
    appendDate(sb);
    appendEmptyTagEnd(sb);

    accessStream.println(sb);
    accessStream.flush();
  }




  /**
   * Uses the error stream.
   */
  public static void wrapperExceptionMsg(Query qd, String wrapper, Exception e){
    // e must be non-null. Only its toString is written, not its stack.
    writeWrapperMessage(errorStream, "WEX", qd, wrapper, e.toString());
  }

  /**
   * Uses the trace stream.
   */
  public static void wrapperTraceMsg(Query qd, String wrapper, String msg){
    writeWrapperMessage(traceStream, "WTRACE", qd, wrapper, msg);
  }

  /**
   * Uses the error stream.
   */
  public static void wrapperErrorMsg(Query qd, String wrapper, String msg){
     writeWrapperMessage(errorStream, "WERR", qd, wrapper, msg);
  }

  /**
   * Uses the error stream.
   */
  public static void wrapperStackTraceMsg(Query qd, String wrapper, Throwable e){
    if (errorStream == null){
      return;
    }
    StringWriter buffer = new StringWriter();
    StringBuffer sb = buffer.getBuffer();

    appendWrapperOpen(sb, "WSTACK", qd, wrapper);

    writeStackTrace(buffer, e);

    appendCloseTag(sb, "WSTACK");

    errorStream.println(buffer);
    errorStream.flush();
  }

  public static void foundMsg(Query qd, String wrapper, int rows, long elapsed){
    if (accessStream == null){
      return;
    }
    StringBuffer sb = new StringBuffer();
    appendOpenTag(sb, "FOUND");
    appendQueryId(sb, qd);
    appendWrapper(sb, wrapper);
    appendIntAttribute(sb, "RESULTS", rows);
    appendLongAttribute(sb, "TIME", elapsed);
    appendEmptyTagEnd(sb);

    accessStream.println(sb);
    accessStream.flush();
  }
  public static void queryMsg(Query qd, Account account) {
    writeQueryMessage("QUERY", qd, account);
  }
  public static void scheduledMsg(Query qd, Account account) {
    writeQueryMessage("QUERY SCHEDULED UPDATE", qd, account);  
  }

  public static void endMsg(Query qd, String wrapper){

    if (accessStream == null){
      return;
    }
    StringBuffer sb = new StringBuffer();
    appendOpenTag(sb, "END");
    appendQueryId(sb, qd);
    appendWrapper(sb, wrapper);
    appendDate(sb);
    appendEmptyTagEnd(sb);

    accessStream.println(sb);
    accessStream.flush();
  }

  public static void traceMsg(String msg){
    if (traceStream == null){
      return;
    }
    StringBuffer sb = new StringBuffer();
    appendOpenTag(sb, "TRACE");
    appendDate(sb);
    appendTagEnd(sb);
    sb.append(msg);
    appendCloseTag(sb, "TRACE");

    traceStream.println(sb);
    traceStream.flush();
  }

  public static void dumpJavaStack(){
      errorMsg("dumpJavaStack no longer available");
  }


  /**
   * Instantiates the log destinations according to the provided properties.
   */
  private void configure(String root) {

    // Locale.US keeps month abbreviations in English whatever the default locale. The format is
    // created before the screenMode check, so dates still appear after forceLoggingToScreen.
    dateFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", Locale.US);

    // After forceLoggingToScreen, configure keeps the console streams and opens no files.
    if (screenMode){
      return;
    }
    // The value is trimmed and compared ignoring case; anything but "on" means off.
    singleTrace = System.getProperty(LOG_TRACEMODE_PROPERTY, "off").trim().equalsIgnoreCase("on");

    // The default is file mode; only "screen", in any case, selects the console.
    String tmpStr = System.getProperty(LOG_MODE_PROPERTY, "file").trim();
    if (tmpStr.equalsIgnoreCase("screen")) {
       singleTrace = true;
      // Force logs to the screen.
      traceStream   = System.out; // Single log
      if(singleTrace){
        errorStream   = traceStream;
        accessStream  = traceStream;
      }
      else{
        accessStream  = System.out;
        errorStream   = System.err;
      }
      System.out.println("askOnce: redirect logs to console");
      errorStream.println("Error log recording started" + threadInfo());
    }
    else {

      // validate and set log streams
      traceFileName = System.getProperty("calrevik.log.trace");
      // A missing or empty property leaves the stream null, and that log is dropped. Paths are
      // root and name joined directly: root "logs/" plus "trace.log" gives "logs/trace.log", so
      // root needs its trailing separator.
      if (null != traceFileName && traceFileName.length() > 0) {
        traceFileName = traceFileName.trim();
        traceStream = openLogFile(root + traceFileName);      
      } else {
        traceStream = null;
      }
  
      // shortcut in singleLog mode to avoid 2x files but still
      // supporting 2x streams
      if(singleTrace){
        // In single-trace mode all three logs share the trace stream. Without a trace property,
        // error and access output are dropped as well.
        errorStream  = traceStream;
        accessStream = traceStream;
      }
      else {

        errorFileName = System.getProperty("calrevik.log.error");
        if (null != errorFileName && errorFileName.length() > 0) {
          errorFileName = errorFileName.trim();
          errorStream = openLogFile(root + errorFileName);      
        } else {
          errorStream = null;
        }
  
        accessFileName = System.getProperty("calrevik.log.access");
        if (null != accessFileName && accessFileName.length() > 0) {
          accessFileName = accessFileName.trim();
          accessStream = openLogFile(root + accessFileName);      
        } else {
          accessStream = null;
        }
      }
      if(errorStream != null){
        errorStream.println("Error log recording started" + threadInfo());
      }
    }
  }

  /**
   * Helper method for closing all log streams.
   */
  public static void shutdown() {
    // Each close has its own try, so one failure does not stop the others. In single-trace mode
    // the same stream is closed up to three times.
    try { if (accessStream != null)  accessStream.close (); } catch (Exception e) { System.err.println("TrimmerLog: Can't close " + accessFileName); }
    try { if (errorStream != null)  errorStream.close (); } catch (Exception e) {  System.err.println("TrimmerLog: Can't close " + errorFileName);}
    try { if (traceStream  != null)   traceStream.close  (); } catch (Exception e) {  System.err.println("TrimmerLog: Can't close " + traceFileName);}
  }

  private static String threadInfo(){
    return " (Thread: " + Thread.currentThread().getName() + ", at: " + formatDate(new Date()) + ") ";
  }

  /** Opens the given file for appending, or returns null if it can't be opened.
   */
  private static PrintStream openLogFile(String fullPath) {
    PrintStream ps = null;
    try {
      // Append mode keeps earlier content. On failure, null is returned and that log stays off.
      FileOutputStream fos = new FileOutputStream(fullPath, true);
      ps = new PrintStream(fos);
    }
    catch (IOException e) {
      System.err.println("TrimmerLog: Can't open file: " + fullPath);
    }
    catch (Exception e) {
      System.err.println("TrimmerLog: File not found: " + fullPath);
    }
    return ps;
  }

  // Instance methods

  public void logError(String msg){
    errorMsg(msg);
  }
  
  public void logTrace(String msg){
    traceMsg(msg);
  }
  
  public void logStackTrace(Throwable e){
    dumpException(e);
  }
    
  // Private static methods - Provide reasonable fast, non-synchronized date formatting

  private static String formatDate(Date d){
    // Before configure runs, dates come out empty: DATE="".
    if (dateFormat == null){
      return "";
    }
    else{
      return dateFormat.format(d);
    }
  }

  private static void writeWrapperMessage(PrintStream stream, String tag, Query qd, String wrapper, String msg){
    if (stream == null){
      return;
    }
    StringBuffer sb = new StringBuffer();
    appendWrapperOpen(sb, tag, qd, wrapper);
    // The message sits on its own lines between the open and close tags.
    sb.append("\n").append(msg).append("\n");
    appendCloseTag(sb, tag);

    stream.println(sb);
    stream.flush();
  }

  private static void writeQueryMessage(String tag, Query qd, Account account){
      if (accessStream == null){
          return;
      }
      StringBuffer sb = new StringBuffer();
      appendOpenTag(sb, tag);
      appendQueryId(sb, qd);
      // account and qd must be non-null. qd's toString becomes the body.
      appendLongAttribute(sb, "ACCOUNT", account.getId());
      appendAttribute(sb, "NAME", qd.getName());
      appendDate(sb);
      appendTagEnd(sb);
      sb.append("\n");
      sb.append(qd);
      sb.append("\n");
      appendCloseTag(sb, tag);

      accessStream.println(sb);
      accessStream.flush();
  }
  private static void appendCloseTag(StringBuffer sb, String close){
    sb.append("</").append(close).append(">");
  }

  private static void appendWrapperOpen(StringBuffer sb, String tag, Query qd, String wrapper){
    appendOpenTag(sb, tag);
    appendQueryId(sb, qd);
    appendWrapper(sb, wrapper);
    appendDate(sb);
    appendTagEnd(sb);
  }

  private static void appendQueryId(StringBuffer sb, Query qd){
    // A null query omits the ID attribute instead of failing.
    if (qd != null){
      appendLongAttribute(sb, "ID", qd.getUid());
    }
  }

  private static void appendWrapper(StringBuffer sb, String wrapper){
    appendAttribute(sb, "WRAPPER", wrapper);
  }

  private static void appendDate(StringBuffer sb){
    appendAttribute(sb, "DATE", formatDate(new java.util.Date()));
  }

  private static void appendAttribute(StringBuffer sb, String name, String value){
    // Values are appended verbatim, with no escaping of quotes or angle brackets.
    sb.append(" ").append(name).append("=\"").append(value).append("\"");
  }

  private static void appendIntAttribute(StringBuffer sb, String name, int value){
    sb.append(" ").append(name).append("=\"").append(value).append("\"");
  }

  private static void appendLongAttribute(StringBuffer sb, String name, long value){
    sb.append(" ").append(name).append("=\"").append(value).append("\"");
  }

  private static void appendOpenTag(StringBuffer sb, String open){
    sb.append("<").append(open);
  }

  private static void appendThread(StringBuffer sb){
    sb.append(" ").append("THREAD").append("=\"").append(Thread.currentThread().getName()).append("\"");
  }

  private static void appendEmptyTagEnd(StringBuffer sb){
    sb.append("/>");
  }

  private static void appendTagEnd(StringBuffer sb){
    sb.append(">");
  }

  private static void writeStackTrace(StringWriter writer, Throwable e){
    writer.write("\n");
    // The autoflush PrintWriter pushes the trace into the StringWriter before the closing tag is
    // appended.
    e.printStackTrace(new PrintWriter(writer, true));
    writer.write("\n");
  }

  /**
   * Dumps a formatted thread list to the error log.
   * @param message The extra message to report
   */
  public static void printErrorThreads (String message, ThreadGroup tg){
    if (errorStream == null){
      return;
    }
    StringBuffer sb = new StringBuffer();

    appendOpenTag(sb, "ERROR");
    appendThread(sb);
    appendDate(sb);
    appendTagEnd(sb);

    // The open tag is flushed before the memory and thread dump, so it reaches the stream even if
    // the dump does not finish.
    errorStream.println(sb);
    errorStream.flush();

    // The caller relies on the flushes below to push this message out.
    errorStream.println(message);

    long total = Runtime.getRuntime().totalMemory();
    // Free memory is a truncated percentage of the current heap size: 64 MB free of 256 MB gives
    // 25. total becomes kB only afterwards, so 268435456 bytes prints as 262144.
    long free = (long) (((float) Runtime.getRuntime().freeMemory()/(float) total)*100);
    total /= 1024;

    // thread info
    errorStream.println("Total Memory usage: " + total + " kB. Free:" + free + "%");
    errorStream.println("List of system threads follows.");

    ErrorReporter.dumpThreadGroup(tg, errorStream, 0);
    errorStream.flush();
    sb = new StringBuffer();
    appendCloseTag(sb, "ERROR");

    errorStream.println(sb);
    errorStream.flush();
  }
}

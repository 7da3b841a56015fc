package calrevik.server;

import java.io.PrintStream;

import calrevik.data.DomainConfig;

/**
 * Errors reporter to recover the application from low memory conditions.
 *
 */
public class ErrorReporter {

  /**
   * Error handler that generates the proper set of informational messages used
   * by the system administrator to detect and resolve the problem.
   * @param err The most important exception that may help to resolve the error.
   */
  public static void report(Error err) {

    // Only out-of-memory errors get the console report, the thread list and the config reset.
    // Every error, of any type, still reaches the stack dump below.
    if(err instanceof OutOfMemoryError) {
      String report = "Low memory error condition detected. Please check the " +
                      "logs to verify normal behavior of the system. " +
                      "If this error reproduces, please inspect the list of active adapters and report it to your " +
                      "adapter provider and Examplesoft support. " +
                      "Check the admin guide's troubleshooting section for more details.";


      // The report also goes to the console, so it is seen even when the error stream is null and
      // printErrorThreads returns early.
      System.out.println(report);
      System.out.flush();
      // the next method flushes the report.
      TrimmerLog.printErrorThreads(report, rootThreadGroup());
      // expire the domain configs, under config service control
      DomainConfig.resetTransientDomainConfigs();
    }
    TrimmerLog.dumpException(err);
  }

  /**
   * Rewinds the actual thread tree up to the root.
   * @return Returns the root ThreadGroup as found by the current thread.
   */
  private static ThreadGroup rootThreadGroup() {
    // The last group reached before getParent returns null is the root.
    ThreadGroup tgroup = Thread.currentThread().getThreadGroup();
    ThreadGroup p;
    while ((p = tgroup.getParent()) != null)
      tgroup = p;
    return tgroup;

  }

  /**
   * Recursively prints a pretty thread tree.
   * @param ps The print stream to show the report at, opened where it fits better.
   * @param margin The start left margin.
   */
  public static void dumpThreadGroup(ThreadGroup tgroup, PrintStream ps, int margin) {
    ThreadGroup[] tga;
    Thread[]      ta;
    int           tl;

    // Counts and enumeration run under this group's monitor. Child groups are recursed after the
    // block, so at most one group lock is held at a time.
    synchronized (tgroup) {
      tl = tgroup.activeCount();
      ta = new Thread[tl];
      tgroup.enumerate(ta, false);

      int tgl;
      ThreadGroup[] tgal = null;
      if ( (tgl = tgroup.activeGroupCount()) > 0) {
        tgal = new ThreadGroup[tgl];
        tgroup.enumerate(tgal, false);
      }

      for (int ix = 0; ix < margin; ix++)
        ps.print(" ");
      ps.println(tgroup);

      // The root prints at margin 0, and its threads and child groups at 4, 8 and so on.
      margin += 4; // indents the next level by four spaces

      for (int ix = 0; ix < tl; ix++){
        // activeCount is only an estimate, and enumerate may fill fewer slots, so empty entries
        // are skipped.
        if (ta[ix] != null) {
          for (int jx = 0; jx < margin; jx++)
             ps.print(" ");
          ps.println(ta[ix]);
        }
      }

      // tl now holds the child-group count. When tgal is null that count is 0, so the loop below
      // never touches a null tga.
      tl = tgl;
      if (tgal != null) {
        tga = new ThreadGroup[tl];
        System.arraycopy(tgal, 0, tga, 0, tl);
      }
      else
        tga = null;
    }
    for (int ix = 0; ix < tl; ix++){
      if (tga[ix] != null)
         dumpThreadGroup(tga[ix], ps, margin);
    }
  }

}

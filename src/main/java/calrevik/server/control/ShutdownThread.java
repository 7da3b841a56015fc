package calrevik.server.control;

/**
 * Runs the given control command in its own thread.
 */
class ShutdownThread extends Thread
{
   ControlCommand target;
   final OfficeLauncher launcher; /* reference to the launcher main class */
        
   ShutdownThread( OfficeLauncher o, ControlCommand controlThread)
   {
        super();
        launcher = o;
        target = controlThread;
   }

   @Override
   public void run()
   {
      // Once started, stop() runs on this thread instead of the caller's thread.
      target.stop();
   }
};

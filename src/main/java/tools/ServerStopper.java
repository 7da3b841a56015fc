package tools;

import java.net.InetAddress;
import java.net.URI;
import java.rmi.Naming;

import calrevik.rmiapi.RmiApi;
import calrevik.server.TrimmerLog;
import calrevik.util.BinaryPrintStream;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;
import calrevik.util.ServerResourceManagerImpl;

public class ServerStopper {

    public final static void main(String args[]) {
        String path = "../www/docs/";

        // Only -d and -path are recognised, without regard to case, and the last one given wins.
        // Any other argument is silently ignored.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-d") ||
                args[i].equalsIgnoreCase("-path")) {
                if (i + 1 < args.length) {
                    path = args[++i];
                } else {
                   System.out.println("Missing argument for -d");
                   System.exit(1);
                }
            }
        }
        // To actually stop, we need to: 
        try {
            // 1/ initialisation
            ServerStopper.initialize(path);
            // 2/ send a shutdown request to server actually running now
            ServerStopper.shutdownServer();
        } catch (Exception ee) {
            // Errors are printed and main returns normally, with no non-zero exit.
            System.out.println("Error trying to stop askOnce server : "+ee);
        }
    }

    /**
     * @param path the path to config file
     */
    private static void initialize(String path) throws Exception {

    //some initialization
    if(GlobalConfig.isRunningOnNT()) {//set this to Cp850 if running on a NT machine
      // The console encoding is switched before any output is written.
      BinaryPrintStream.patchConsole("Cp850");
    }

    //Open the resource bundle for server management messages
      ResourceBundle.init(new ServerResourceManagerImpl());
      // Bundles load before the config and the log are created.
      ResourceBundle.loadBundle("en");

      //Before doing anything further we must load the config files.
        ServerConfig config = new ServerConfig(path,false, true);
        //First service to start is the trimmer log.
        TrimmerLog.forceLoggingToScreen(); //always forcing logging here.
        new TrimmerLog();
    }

    /**
     * Send the shutdown request to the RMI server.
     */
  private static void shutdownServer() throws Exception {
    // get the server info from the proper places
    String registryHost = System.getProperty ("calrevik.server.rmi.registryHost") ;
    if ( registryHost == null ) {
      // With no host property set, the registry on this machine is used.
      registryHost = InetAddress.getLocalHost().getHostName();
    }
    // A non-numeric port makes parseInt throw, and main reports that error.
    String registryPort = System.getProperty (
      "calrevik.server.rmi.registryPort",
      Integer.toString (1099)
    ) ;
    String bindingName  = System.getProperty (
      "calrevik.server.rmi.bindingName",
      "calrevik.RmiApi"
    ).trim ();

    // The password is null when the property is unset, and it is passed on as is.
    String remoteShutdownPassword = System.getProperty ("calrevik.server.remoteShutdownPassword");

    // build the URI to contact the registry
    URI uri = new java.net.URI(
      "rmi", null,
      registryHost, Integer.parseInt(registryPort),
      "/" + bindingName,
      null, null
    );

    // read the port property (its value is not used)
    System.getProperty ("calrevik.port", "2929") ;

    // connect to the rmi RMI registry
    RmiApi server = (RmiApi) Naming.lookup (uri.toString());

    //Now let's send it a kill request
    server.shutdownServer (remoteShutdownPassword);
  }
}

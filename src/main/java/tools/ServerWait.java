/*
 * Command-line tool that blocks until a chosen service answers or a wait budget runs out, then
 * exits with status 0 on success or 1 on any failure. run turns the flags into mode fields and an
 * optional URL, sets up resource bundles, server configuration and screen logging from the config
 * path, and then calls waitForServer. waitForServer polls every two seconds through isServerAlive,
 * which sends each probe to one check for the selected mode. The checks are a JDBC connect and
 * close, an RMI registry lookup followed by a property query, or an HTTP GET against the local JSP
 * port or a given URL.
 */
package tools;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.rmi.Naming;
import java.util.Locale;
import java.util.Properties;

import calrevik.rmiapi.RmiApi;
import calrevik.server.TrimmerLog;
import calrevik.server.user.JdbcConnector;
import calrevik.util.BinaryPrintStream;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;
import calrevik.util.ServerResourceManagerImpl;

/**
 * Utility class for waiting that the server is up.
 */
public class ServerWait {
     /**
      * The mode flags are set by run and tested by isServerAlive in the order db, server, tomcat,
      * url.
      */
     private boolean dbMode = false;
     private boolean serverMode = false;
     private boolean urlMode = false;
     private boolean tomcatMode = false;

     /**
      * This is compared with a count of two-second polls, not seconds, so the default of 60 allows
      * about 120 seconds.
      */
     private int maxWaitSeconds = 60;
     /**
      * Set only by -url, and read only when urlMode is true.
      */
     private URL targetUrl = null;


     /** Tool entry point. */
     public static void main(String[] args) {
          (new ServerWait()).run(args);
     } // main

     /** Main entry point. */
     private void run(String[] args) {
       try {
         String configPath = "../www/docs/";

         if (GlobalConfig.isRunningOnNT())
           BinaryPrintStream.patchConsole("Cp850");

         // parse arguments
         for (int i = 0; i < args.length; i++) {
           if (args[i].equalsIgnoreCase("-db")) {
             dbMode = true;
           } else if (args[i].equalsIgnoreCase("-server")) {
             serverMode = true;
           } else if (args[i].equalsIgnoreCase("-tomcat")) {
             tomcatMode = true;
           } else if (args[i].equalsIgnoreCase("-url")) {
             // The flag needs a following value; without this check args[i+1] would throw
             // ArrayIndexOutOfBoundsException instead of giving a readable message.
             if (i+1 >= args.length)
               throw new Exception("Missing argument for -url");
             targetUrl = new URL(args[i+1]);  // might throw MalformedURLException
             urlMode = true;
             // Skips the value just consumed, so it is not parsed again as a flag.
             i++;
           } else if (args[i].equalsIgnoreCase("-maxtime")) {
             if (i+1 >= args.length)
               throw new Exception("Missing argument for -maxtime");
             // Converts seconds into a number of two-second polls: -maxtime 60 gives 60*1000/2000
             // = 30 polls. Integer division drops odd seconds, so 5 gives 2.
             maxWaitSeconds = Integer.parseInt(args[i+1])*1000 / 2000; // might throw NumberFormatException
             i++;
           } else if (args[i].equalsIgnoreCase("-d") || args[i].equalsIgnoreCase("-path")) {
             if (i+1 >= args.length)
               throw new Exception("Missing argument for -d");
             configPath = args[i+1];
             i++;
           } else if (args[i].equals("-h")) {
               System.out.println("Usage: java ... tools.ServerWait [-h] [-maxtime seconds] " +
                                  "[-d configPath] ([-url url] | -server | -db | -tomcat)");
             System.exit(0);
           }
         }

         // The chained XOR is true only when an odd number of the four flags is set, so giving no
         // mode, or two, fails here.
         if (!(dbMode ^ serverMode ^ tomcatMode ^ urlMode))
           throw new Exception("Only one option at a time is authorized.");

         initEnvironment(configPath);
         waitForServer();
       } catch (Exception e) {
         // Parse errors, setup failures and the timeout all end here with exit status 1.
         System.out.println("Problem while waiting : "+e);
         System.exit(1);
       }

       System.exit(0);
     }


     /**
      * Initialization of the server framework.
      */
     private static void initEnvironment(String configPath) throws Exception {
     	  ServerResourceManagerImpl serverResourceManager = new ServerResourceManagerImpl(configPath);
          // The bundle manager is registered first, so that loadBundle can read the default-locale
          // language file from the config path.
          ResourceBundle.init(serverResourceManager);

          ResourceBundle.loadBundle(Locale.getDefault().getLanguage());

          // The instance is not kept; it is built only for what its constructor does.
          new ServerConfig(configPath, false, true);

          // Screen logging is forced before TrimmerLog is constructed.
          TrimmerLog.forceLoggingToScreen();
          new TrimmerLog();
     }

     /** wait for server availability */
     private void waitForServer() throws Exception {
          int actualTime = 0;
          boolean alive;

          // The loop sleeps before each probe, so the first check comes after two seconds. With
          // maxWaitSeconds 3 it makes at most three probes, about six seconds plus probe time.
          // Because this is a do-while, even a zero budget still gets one probe.
          do {
               Thread.sleep(2000);
               actualTime++;

          } while (!(alive = isServerAlive()) && (actualTime < maxWaitSeconds));

          // alive holds the result of the last probe, which was assigned in the loop condition.
          if (!alive)
            throw new Exception("Timeout exceeded");
     } // waitForServer

     private boolean isServerAlive() {
       // All probes read their settings from the JVM system properties.
       Properties p = System.getProperties();

       // check if can connect to relevant system
       if (dbMode)
         return isDBAlive(p);
       else if (serverMode)
         return isAOServerAlive(p);
       else if (tomcatMode)
         return isTomcatAlive(p);
       else if (urlMode)
         return isURLAlive(targetUrl);

       // Reached only when no mode flag is set.
       return true;
     } // isServerAlive

     public static boolean isTomcatAlive(Properties p) {
       // check if can connect to tomcat
       try {
         // A non-numeric port throws here; the handler below prints the error and the probe counts
         // as not alive.
         int serverPort = Integer.valueOf(p.getProperty("calrevik.jsp.port", "2828")).intValue();
         URL url = new URL("http", "localhost", serverPort, "//blank_en.html");
         return isURLAlive(url);
       } catch (Exception e) {
         System.err.println("Unable to connect with server, caught:\n"+e);
       }
       return false;
     }

     /**
      * Any lookup or remote failure is swallowed silently and reported as not alive.
      */
     public static boolean isAOServerAlive(Properties p) {
       // check if can connect to server
       try {
         return isRmiAlive(p);
       } catch (Exception e) {}
       return false;
     }

     public static boolean isDBAlive(Properties p) {
       // check if can connect to db
       try {
         // The database counts as up only if a connection built from the properties can be opened
         // and then closed without an exception.
         JdbcConnector connector = new JdbcConnector(p);
         connector.closeConnection();
         return true;
       } catch (Exception e) {}
       return false;
     }

     public static boolean isURLAlive(URL url) {
       String targetServer = url.getHost();
       String targetPath   = url.getPath();
       int targetPort      = url.getPort();  // can be -1

       try {
         NVPair[] headers = new NVPair[] { new NVPair("User-Agent",
                                                      "askOnce launcher (V2.0; Example Corp; support@vendor.example; Feb 2001)") };
         // This static default is set again on every probe, before the connection is created.
         HTTPConnection.setDefaultTimeout(12000 * 10); // 2 minutes

         // connect to server
         HTTPConnection con = new HTTPConnection(targetServer, targetPort);
         HTTPResponse response;

         // request document
         response = con.Get(targetPath, (String)null, headers);
         // 1xx and 2xx codes count as alive; redirects and errors print the reason line and count
         // as down.
         if (response.getStatusCode() < 300)
           return true;
         System.out.println("Unable to connect with server, received: "+response.getReasonLine());
       } catch (Exception e) {}

       return false;
     }

     private static boolean isRmiAlive(Properties p) throws Exception {
          String serverName = getSearchServerName(p);
               // the name of the method is a little bit awkward
               // it means to search for the server

          RmiApi rmiApi = getRMIAPI(serverName);
          if (null == rmiApi) {
               return false;
          }
          // A successful lookup is not enough: the remote call must also return a non-null
          // property.
          return rmiApi.getClientProperty("calrevik.clientVisibleProperties") != null;
     }

     /** @return a properly formatted server name for search */
     static String getSearchServerName(Properties serverProperties) throws Exception {
         String host = getLookUpServerName(serverProperties);
         String port = serverProperties.getProperty("calrevik.server.rmi.registryPort",
                                         Integer.toString(1099));
         String rmiObjectName = serverProperties.getProperty("calrevik.server.rmi.bindingName",
                                         "calrevik.RmiApi");
          URI uri = new URI("rmi", null, host, Integer.parseInt(port), "/" + rmiObjectName, null, null);
          return uri.toString();
     }
     /** @return the name of the server to lookup */
     static String getLookUpServerName(Properties serverProperties) throws Exception {
          String result =
                    serverProperties.getProperty("calrevik.server.rmi.registryHost");
          if (result == null) {
               // Without a configured registry host, the local machine's name is used.
               result = InetAddress.getLocalHost().getHostName();
          }
          return result;
     }
     static RmiApi getRMIAPI(String serverName) throws Exception {
          // A missing binding, an unreachable registry or a bound object of another type throws
          // instead of returning a value.
          return (RmiApi) Naming.lookup(serverName);
               // throw an exception if couldn't find it.
     }
}

/*
 * Writes the server's life-cycle events to standard output as localized messages, and serves as
 * the base that PerfRecorder builds on. Each callback looks up its text through ResourceBundle. A
 * MissingResourceException is caught and logged, so the server never fails because of console
 * text, though the rest of that block's output is skipped. The constructor greets and stores the
 * monitor, onConnect prints license and contact details, and onShutdown prints a goodbye and drops
 * the monitor reference.
 */
package calrevik.server.control;

import java.text.MessageFormat;
import java.util.MissingResourceException;

import calrevik.server.TrimmerLog;
import calrevik.server.security.LicenseManager;
import calrevik.util.ResourceBundle;

public class ConsoleServerListener implements ServerListener
{
	/**
	 * Protected so that subclasses such as PerfRecorder can read server counters through it;
	 * onShutdown sets it to null, so it is only usable between construction and shutdown.
	 */
	protected ServerMonitor server = null;
       
	public ConsoleServerListener( ServerMonitor s) throws ServerStartException
	{
		server = s;

		try {
            System.out.println( ResourceBundle.getMessage( "WelcomeHeader.askOnce"));
            // The order is java.version, java.vendor, os.name, os.version, which must match
            // placeholders {0} to {3} in the SystemCapability pattern.
            Object[] capParams = new Object[] {System.getProperty("java.version"),System.getProperty("java.vendor"),
                                               System.getProperty("os.name"),System.getProperty("os.version")};
            System.out.println( MessageFormat.format( ResourceBundle.getMessage( "SystemCapability"), capParams));
        }
        catch( MissingResourceException e)
        {
			// Because one try wraps both prints, a missing WelcomeHeader key also suppresses the
			// capability line.
			TrimmerLog.errorMsg( "TextTrimmer: could not read localized messages. Caught:" +  e);
        }
	}
    //------------------------------------------------------------------------------------|    
    /**
     *  This method is called to signal that the server has started.
     */
    public void onStart()
    {
    }
    //------------------------------------------------------------------------------------|    
    /**
     *  This method is called to signal that the server has stopped. It gives the chance to the listener
     *  to free its resources.
     */
    public void onShutdown()
    {
        try {
                System.out.println( ResourceBundle.getMessage( "shutdown.askOnce"));
            }
        catch( MissingResourceException e)
        {
			TrimmerLog.errorMsg( "TextTrimmer: could not read localized messages. Caught:" +  e);
        }
        // Cleared after the message is printed; PerfRecorder calls this last from its own
        // onShutdown, after it has closed its writer and timer.
        server = null;
    }
    //------------------------------------------------------------------------------------|    
    /**
     *  This method is called to signal that the server failed to start.
     */
    public void onStartupError( int status, Exception e)
    {
        try {
            System.out.println( ResourceBundle.getMessage( "fatalStartupError"));
            String msgError = null;
            // Maps the fatal code to a message key: for example, status 5 selects
            // LicenseStartupError, and a code outside 1 to 7 (such as 9) takes the default branch.
            switch( status)
            {
                case ServerListener.FATAL_CONFIG_ERROR: msgError =  
                        ResourceBundle.getMessage( "ConfigStartupError"); break;
                case ServerListener.FATAL_COMMUNICATION_ERROR: msgError =  
                        ResourceBundle.getMessage( "CommunicationStartUpError"); break;
                case ServerListener.FATAL_QUERY_ERROR: msgError =  
                        ResourceBundle.getMessage( "QueryStartUpError"); break;
                case ServerListener.FATAL_ACTION_ERROR: msgError =  
                        ResourceBundle.getMessage( "ActionStartUpError"); break;
                case ServerListener.FATAL_LICENSE_ERROR: msgError =  
                        ResourceBundle.getMessage( "LicenseStartupError"); break;
                case ServerListener.FATAL_CACHE_ERROR: msgError =  
                        ResourceBundle.getMessage( "CacheStartUpError"); break;
                case ServerListener.FATAL_CACHE_INTERNAL_ERROR: msgError =  
                        ResourceBundle.getMessage( "CacheInternalError"); break;
                default:
                    msgError =  ResourceBundle.getMessage( "UnknownStartUpError"); 
            }
            // Also guards against a case that yields a null message, so some text is always
            // printed before the details.
            if( msgError == null)
                msgError = ResourceBundle.getMessage( "UnknownStartUpError");
            System.out.println( msgError);
            // The exception is appended with string concatenation, so a null e prints as "null"
            // and does not throw.
            System.out.println( ResourceBundle.getMessage( "getMoreInformation")
                    + e);
        }
        catch( MissingResourceException e1)
        {
		    // Named e1 because Java does not allow a catch parameter to redeclare the method
		    // parameter e.
		    TrimmerLog.errorMsg( "TextTrimmer: could not read localized messages. Caught:" +  e1);
        }
    }
    //------------------------------------------------------------------------------------|    
    /**
     *  This method is called to report the persistence status.
     */
    public void onPersistenceStatus( int status)
    {
        try {
                String statusMsg = null;
                // Only values 1 and 2 produce output; any other status leaves statusMsg null and
                // prints nothing.
                switch( status)
                {
                    case ServerListener.DISABLED_PERSISTENCE:  statusMsg = ResourceBundle.
                                                                   getMessage( "DisabledPersistenceMsg");
                                                                break;
                    case ServerListener.CACHE_ENABLED: statusMsg = ResourceBundle.
                                                       getMessage( "CacheEnabledMsg"); 
                                                       break;
                }
                if( statusMsg != null)
                    System.out.println( statusMsg); 
            }
        catch( MissingResourceException e)
            {
                TrimmerLog.errorMsg( "TextTrimmer: could not read localized messages. Caught:" +  e);
            }
       
    }
    //------------------------------------------------------------------------------------|    
    /**
     *  This method is called with the host and port the server can be contacted on.
     */
    public void onConnect( String host, int port)
    {
        try {
            // display license informations
            String type = null;
            String customer = null;
            String expiration = null;
            String id = null;

            // Fields are read in order, so an exception on one leaves it and every later field
            // null; for example, a failure on customerId leaves customer, expiration and id unset.
            try {
                type = LicenseManager.getInformation( "licenseType");
                customer = LicenseManager.getInformation( "customerId");
                expiration = LicenseManager.getInformation( "expirationDate");
                id = LicenseManager.getInformation( "serverId");
            }
            catch( Exception e)
            {
                TrimmerLog.dumpException( e);
            }
            
            String undefinedValue = ResourceBundle.getMessage( "UndefinedValue");
            // Each null field is replaced with the localized UndefinedValue, so if only
            // licenseType resolves, the parameters become {type, U, U, U}.
            Object[] licenseParams = new Object[]{ (type !=null)      ? type : undefinedValue,
                                                   (customer != null) ? customer : undefinedValue,
                                                   (expiration !=null)? expiration: undefinedValue,
                                                   (id!=null)         ? id: undefinedValue};                                                 
            System.out.println( ResourceBundle.getCompoundMessage( "LicenseMsg", licenseParams));
        }
        catch( MissingResourceException e)
        {
			TrimmerLog.errorMsg( "XTrimmer: could not read localized messages. Caught:" +  e);
        }
        // This sits outside the try, so the contact line is printed even when the license block
        // logged an error; host fills {0} and the boxed port fills {1}.
        Object[] params = new Object[]{ host, new Integer(port)};
        System.out.println( ResourceBundle.getCompoundMessage( "HttpContact", params));

    }
}

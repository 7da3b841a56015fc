package calrevik.server.control;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.MissingResourceException;

import javax.swing.JPanel;
import javax.swing.Timer;

import calrevik.data.DomainConfig;
import calrevik.server.TrimmerLog;
import calrevik.server.control.gui.StatusPanel;
import calrevik.server.security.LicenseManager;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;

/**
 * Status Panel for display in a ControlFrame window by the CalreVik Server Monitor.
 */
public class ServerStatusPanel extends JPanel implements ServerListener, ActionListener, MouseListener, FocusListener
{
    /**
     * The GUI represented by this class.
     */
    protected StatusPanel gui;

    /**
     * The protected frame window.
     */
    protected static Frame window;

    /**
     * The about dialog.
     */
    protected ServerAboutDialog dialog = null;

    /**
     * The server to which this panel is registered.
     */
    protected ServerMonitor server;

    /**
     * String used to separate elements of a property.
     */
    protected static String pathSeparator = ".";

    /**
     * true iff the panel is in "enabled" state.
     */
    protected static boolean enabled = true;

    /**
     * The format used for displaying memory usage.
     */
    private MessageFormat memoryFormat = null;

    /**
     * The timer which controls screen refresh.
     */
    private Timer refreshTimer;
    //---------------------------------------
    // Static data
    //---------------------------------------


    /**
     * Common font.
     */
    public static Font smallFont = new Font ("Helvetica", Font.PLAIN, 10);

    /**
     * Common small bold font.
     */
    public static Font boldSmallFont = new Font ("Helvetica", Font.BOLD, 10);

    /**
     * The bold italic small font.
     */
    public static Font italicSmallFont = new Font ("Helvetica", Font.BOLD | Font.ITALIC, 10);

    /**
     * Medium font.
     */
    public static Font mediumFont = new Font ("Helvetica", Font.PLAIN, 12);

    /**
     * Medium bold font.
     */
    public static Font boldMediumFont = new Font ("Helvetica", Font.BOLD, 12);

    /**
     * The large font.
     */
    public static Font largeFont = new Font ("Helvetica", Font.BOLD, 14);

    /**
     * The light grey.
     */
    public static final Color backgroundColor = new Color (232, 232, 232);

    /**
     * The default header color.
     */
    public static final Color headerColor = new Color (153, 153, 204);

    /**
     * White color.
     */
    public static final Color whiteColor = new Color (0xff, 0xff, 0xff);

    /**
     * Warning color.
     */
    public static final Color warnColor = new Color (0xff, 0xcc, 0x66);

    /**
     * Danger color.
     */
    public static final Color dangerColor = new Color (0xcc, 0x33, 0x00);


    /**
     * Construct a new status panel displaying information about the
     * specified server. Construction will echo an initial startup message
     * to System.out.
     *
     * @param server the server instance that is being monitored.
     */
    public ServerStatusPanel (ServerMonitor server)
    {
        this.server = server;

        try
        {
            // Only a missing message key is caught here; the welcome banner is then skipped and
            // logged.
            System.out.println (ResourceBundle.getCompoundMessage ("WelcomeHeader", new Object[]{GlobalConfig.getProductName (), GlobalConfig.getProductVersion (), GlobalConfig.getProductBuild ()}));
        }
        catch (MissingResourceException e)
        {
            TrimmerLog.errorMsg ("Xtrimmer: could not read localized messages. Caught:" + e);
        }

        //Register to get mouse enter and focus in events
        addMouseListener (this);
        // Mouse-enter and focus events call updateDisplay, which uses gui. An event arriving
        // before initialize therefore fails on a null gui.
        addFocusListener (this);
    }

    //------------------------------------------------------------------------
    // Public interface
    //------------------------------------------------------------------------


    /**
     * Binds the GUI, sets the labels and the colors of the panels and status bars.
     */
    public void initialize ()
    {
        // The cast requires the runtime object to be a StatusPanel subclass, or a
        // ClassCastException is thrown. Call this before onConnect or any refresh, since every
        // display method dereferences gui.
        gui = (StatusPanel) this;

        setLabels ();
        gui.mainPanel.setForeground (Color.black);
        gui.mainPanel.setBackground (backgroundColor);
        gui.statsPanel.setForeground (Color.black);
        gui.statsPanel.setBackground (backgroundColor);

        gui.activeBrokersBar.setBackground (headerColor);
        gui.pendingActionsBar.setBackground (headerColor);
        gui.errorsBar.setBackground (headerColor);

        gui.wrappersBar.setBackground (headerColor);
    }

    /**
     * Prints the license information, opens the control frame, reads the
     * logo image file and starts the refresh timer.
     */
    public void onConnect (String hostName, int port)
    {
        try
        {
            String licenseType = null;
            String customer = null;
            String expirationDate = null;
            String serverId = null;
            // One try covers all four lookups. If an early one throws, the later values stay null
            // and are shown as UndefinedValue.
            try
            {
                licenseType = LicenseManager.getInformation ("licenseType");
                customer = LicenseManager.getInformation ("customerId");
                expirationDate = LicenseManager.getInformation ("expirationDate");
                serverId = LicenseManager.getInformation ("serverId");
            }
            catch (Exception e)
            {
                TrimmerLog.dumpException (e);
            }

            // If this key is missing, the license line is not printed at all.
            String undefinedValue = ResourceBundle.getMessage ("UndefinedValue");

            Object[] licenseArgs = {(licenseType != null ? licenseType : undefinedValue), (customer != null ? customer : undefinedValue), (expirationDate != null ? expirationDate : undefinedValue), (serverId != null ? serverId : undefinedValue)};
            System.out.println (ResourceBundle.getCompoundMessage ("LicenseMsg", licenseArgs));
        }
        catch (MissingResourceException e)
        {
            TrimmerLog.errorMsg ("XTrimmer: could not read localized messages. Caught:" + e);
        }

        // window is static, so every panel instance shares the same frame. The last onConnect
        // wins.
        Object[] winTitleArgs = {GlobalConfig.getProductName (), hostName, new Integer (port)};
        try
        {
            // If the title key is missing, window keeps its previous value, which may be null.
            // showAboutDialog later passes that value on.
            window = new ControlFrame (ResourceBundle.getCompoundMessage ("WindowTitle", winTitleArgs), (StatusPanel) this);
        }
        catch (MissingResourceException e)
        {
            TrimmerLog.errorMsg ("XTrimmer: could not read localized messages. Caught:" + e);
        }

        //Locate the image file and set the logo to the gui
        try
        {
            String logoFilename = System.getProperty ("calrevik.serverGUI.logo");

            if (logoFilename == null)
                TrimmerLog.errorMsg ("XTrimmer: could not load logo. Check the calrevik.serverGUI.logo property in " + "server.conf");
            else
            {

                // The root and the file name are joined with no separator added. The root must end
                // with one, e.g. "/opt/srv/" + "img/logo.gif".
                Image logo = getToolkit ().getImage (ServerConfig.getRoot () + logoFilename);
                gui.graph.setImage (logo);
            }
        }
        catch (Exception e)
        {
            TrimmerLog.errorMsg ("XTrimmer: could not load logo. Caught:" + e);
        }

        //For the status bars, set the maximum values obtained from the server
        gui.activeBrokersBar.setMaximum (server.getBrokerCount ());
        // Both maxima are read once here. Later changes to the broker count leave
        // activeBrokersBar's scale as it was.
        gui.wrappersBar.setMaximum (server.getBackendCount ());
        // The errors bar shows a percentage (see updateErrorsBar), so its scale is fixed at 100.
        gui.errorsBar.setMaximum (100);

        // Refresh every 2000 ms on the Swing event thread. Coalescing merges queued ticks when a
        // refresh runs late, instead of replaying each one.
        refreshTimer = new Timer (2000, this);
        refreshTimer.setCoalesce (true);
        refreshTimer.start ();
    }

    /**
     * Callback invoked with the current state of the cache.
     * Prints a warning for the disabled persistence and enabled cache states.
     */
    public void onPersistenceStatus (int state)
    {
        try
        {
            String message = null;

            // Any state other than 1 or 2 prints nothing.
            switch (state)
            {

                case 1:
                    message = ResourceBundle.getMessage ("DisabledPersistenceMsg");
                    break;

                case 2:
                {
                    message = ResourceBundle.getMessage ("CacheEnabledMsg");
                    break;
                }
            }

            if (message != null)
                System.out.println (ResourceBundle.getMessage ("WarningDialogTitle") + "\n" + message);
        }
        catch (MissingResourceException e)
        {
            TrimmerLog.errorMsg ("TextTrimmer: could not read localized messages. Caught:" + e);
        }
    }

    /**
     * Callback invoked when a fatal exception occurs during startup. Build
     * a specific exception message based on the origin of the error.
     *
     * @param errorCode the code telling the origin of the error.
     * @param except the exception that has caused the error.
     */
    public void onStartupError (int errorCode, Exception except)
    {
        String message = null;

        try
        {
            message = (ResourceBundle.getMessage ("fatalStartupError"));

            String tmpMsg;
            switch (errorCode)
            {
                case 1:
                    tmpMsg = ResourceBundle.getMessage ("ConfigStartupError");
                    break;
                case 2:
                    tmpMsg = ResourceBundle.getMessage ("CommunicationStartUpError");
                    break;
                case 3:
                    tmpMsg = ResourceBundle.getMessage ("QueryStartUpError");
                    break;
                case 4:
                    tmpMsg = ResourceBundle.getMessage ("ActionStartUpError");
                    break;
                case 5:
                    tmpMsg = ResourceBundle.getMessage ("LicenseStartupError");
                    break;
                case 6:
                    tmpMsg = ResourceBundle.getMessage ("CacheStartUpError");
                    break;
                case 7:
                    tmpMsg = ResourceBundle.getMessage ("CacheInternalError");
                    break;
                default:
                    tmpMsg = ResourceBundle.getMessage ("UnknownStartUpError");
                    break;
            }
            // A null lookup result falls back to the generic text, the same as the default case.
            if (tmpMsg == null)
            {
                tmpMsg = ResourceBundle.getMessage ("UnknownStartUpError");
            }
            // The parts are joined with no separator, so any spacing has to come from the message
            // texts.
            message += tmpMsg + ResourceBundle.getMessage ("getMoreInformation");
        }
        catch (MissingResourceException e)
        {
            TrimmerLog.errorMsg ("XTrimmer: could not read localized messages. Caught:" + e);
        }
        // This lookup is outside the try, so a missing key propagates to the caller.
        System.out.println (ResourceBundle.getMessage ("FatalErrorDialogTitle") + "\n" + message + except);
    }

    /**
     * Callback invoked when the server singleton has been started.
     * Nothing is done here.
     */
    public void onStart ()
    {
    }

    /**
     * Handles a shutdown notification from the server instance.
     * Dispose of the console window.
     */
    public void onShutdown ()
    {
        try
        {
            System.out.println (ResourceBundle.getMessage ("shutdown.askOnce"));
        }
        catch (MissingResourceException e)
        {
            TrimmerLog.errorMsg ("XTrimmer: could not read localized messages. Caught:" + e);
        }

        // Nulling the timer and window lets a second shutdown call pass without error.
        if (refreshTimer != null)
        {
            refreshTimer.stop ();
            refreshTimer = null;
        }

        // Because window is static, this disposes the frame shared by all panels. memoryFormat is
        // reset only on this branch.
        if (window != null)
        {
            window.setVisible (false);
            window.dispose ();
            window = null;
            memoryFormat = null;
        }
    }

    /**
     * Print wrapper pool state in a short form to System.out.
     */
    public void printWrapperStatus ()
    {
        System.out.println (ResourceBundle.getMessage ("Xtrimmer.Wrappers.Status"));

        String status = server.getBackendStates ();
        // A null or empty state string is both reported as "no action".
        if (status == null || status.length () == 0)
        {
            System.out.println ('\t' + ResourceBundle.getMessage ("Xtrimmer.Wrappers.NoAction"));
        }
        else
        {
            System.out.println (status);
        }
    }

    /**
     * Print pending actions state in a short form to System.out.
     */
    public void printPendingStatus ()
    {
        System.out.println (ResourceBundle.getMessage ("Xtrimmer.Pendings.Status"));

        String status = server.getActionDescription ();
        if (status == null || status.length () == 0)
        {
            System.out.println ('\t' + ResourceBundle.getMessage ("Xtrimmer.Pendings.NoAction"));
        }
        else
        {
            System.out.println (status);
        }
    }

    /**
     * Reset memory display.
     */
    public void resetMemoryDisplay ()
    {
        // Request a collection first, so the figure shown reflects memory after it. The JVM may
        // ignore the request.
        System.gc ();

        gui.memoryUsageValue.setText (getMemoryStatusText ());

        DomainConfig.resetTransientDomainConfigs ();
    }

    /**
     * Prints the exiting message and invokes the shutdown service on the
     * server instance.
     */
    public void exitServer ()
    {
        String closingString = ResourceBundle.getMessage ("ServerExiting");
        System.out.println (closingString);

        server.shutdown ();
    }

    /**
     * Show the about dialog box.
     */
    public void showAboutDialog ()
    {
        // The dialog is built once and reused. It keeps the window value from its first creation,
        // even if window changes later.
        if (dialog == null)
        {
            dialog = new ServerAboutDialog (this, window);
            dialog.initPanel ();
        }
        dialog.show ();
    }
    //-----------------------------------------------------------------------------
    // MouseListener interface
    //-----------------------------------------------------------------------------

    /**
     * Mouse clicked
     */
    public void mouseClicked (MouseEvent e)
    {
    }

    /**
     * Mouse exited
     */
    public void mouseExited (MouseEvent e)
    {
    }

    /**
     * Mouse pressed
     */
    public void mousePressed (MouseEvent e)
    {
    }

    /**
     * Mouse released
     */
    public void mouseReleased (MouseEvent e)
    {
    }

    /**
     * Mouse entered the panel
     */
    public void mouseEntered (MouseEvent e)
    {
        // Refresh at once on mouse entry rather than waiting up to 2 seconds for the timer.
        updateDisplay ();
    }
    //------------------------------------------------------------------------
    // FocusListener interface
    //------------------------------------------------------------------------

    /**
     * Focus gained
     */
    public void focusGained (FocusEvent e)
    {
        updateDisplay ();
    }

    /**
     * Focus lost
     */
    public void focusLost (FocusEvent e)
    {
    }
    //------------------------------------------------------------------------
    // ActionListener interface
    //------------------------------------------------------------------------

    /**
     * Refresh everything
     */
    public void actionPerformed (ActionEvent e)
    {
        updateDisplay ();
    }

    /**
     * Updates the display in the control panel.
     */
    private void updateDisplay ()
    {
        gui.clientsValue.setText (Integer.toString (server.getClientCount ()));
        gui.memoryUsageValue.setText (getMemoryStatusText ());
        gui.queriesValue.setText (Integer.toString (server.getQueryCount ()));
        gui.resultsValue.setText (Integer.toString (server.getReceivedCount ()));

        //Then the update of the bargraphs
        updateClientsBar ();

        updateQueriesBar ();

        updateWrappersBar ();

        updateErrorsBar ();

        // The activity text reported by the server
        gui.ellipsisLabel.setText (server.getLastSearch ());
    }

    //The information displayed in the memory usage field
    private String getMemoryStatusText ()
    {
        long totalMem = Runtime.getRuntime ().totalMemory ();
        // Computed in float and truncated. 64 MB free of 256 MB total gives 25, and size is 262144
        // (KB).
        long percentFree = (long) (((float) Runtime.getRuntime ().freeMemory () / (float) totalMem) * 100);
        long size = totalMem / 1024;

        String message = null;
        try
        {
            Object[] tankTrouble = {new Long (percentFree), new Long (size)};
            // The pattern is parsed once and cached until shutdown. If the key is missing, the
            // label is set to null.
            if (memoryFormat == null)
                memoryFormat = new MessageFormat (ResourceBundle.getMessage ("MemoryStatus"));
            message = memoryFormat.format (tankTrouble);
        }
        catch (MissingResourceException e)
        {
            TrimmerLog.errorMsg ("XTrimmer: could not read localized messages. Caught:" + e);
        }

        return message;
    }

    /**
     * Updates the value of the number of active brokers, by asking the server control interface
     */
    private void updateClientsBar ()
    {
        final int nb = server.getBlockedCount ();
        final int total = server.getBrokerCount ();
        gui.activeBrokersBar.setValue (nb);
        gui.activeBrokersBar.setString (String.valueOf (nb));
        // The first threshold selects danger. With 8 brokers this is round(6.0)=6 and
        // round(4.0)=4: 6 or more blocked is danger, 4 or 5 is warning.
        colorBar (gui.activeBrokersBar, nb, Math.round (0.75 * total), Math.round (0.50 * total));
    }

    /**
     * Updates the value of the number of pending queries and results, by asking the server control interface
     */
    private void updateQueriesBar ()
    {
        final int calc = server.getQueueSize () + server.getPendingCount ();
        final int total = server.getBrokerCount ();

        // The maximum only grows, so the bar's scale is the highest total seen. It never shrinks
        // back.
        if (calc > gui.pendingActionsBar.getMaximum ())
            gui.pendingActionsBar.setMaximum (calc);

        gui.pendingActionsBar.setValue (calc);
        gui.pendingActionsBar.setString (String.valueOf (calc));
        // Danger at twice the broker count or more, warning at the broker count or more.
        colorBar (gui.pendingActionsBar, calc, 2 * total, total);
    }

    //Updates the number of wrappers
    private void updateWrappersBar ()
    {
        final int nb = server.getBackendCount ();
        // The maximum is the backend count set in onConnect, so this compares the current count
        // with the count at connect time.
        final int total = (int) gui.wrappersBar.getMaximum ();
        gui.wrappersBar.setValue (nb);
        gui.wrappersBar.setString (String.valueOf (nb));
        // The colors are reversed from colorBar: fewer backends is worse. With a maximum of 9: 6
        // or more is white, 3 to 5 is warning, under 3 is danger. A maximum of 0 is always white.
        if (nb >= 0.66 * total)
            gui.wrappersBar.setForeground (whiteColor);
        else if (nb >= 0.33 * total)
            gui.wrappersBar.setForeground (warnColor);
        else
            gui.wrappersBar.setForeground (dangerColor);
    }

    //Updates the errors bar
    private void updateErrorsBar ()
    {
        //Calculate the % of errors
        final int noErrors = server.getQueryCount ();
        final int errors = server.getFailureCount ();
        // 30 failures and 90 queries give 30/120*100 = 25. With both at 0 the float result is NaN,
        // and Java casts NaN to int as 0.
        final int pctErrors = (int) ((float) errors / (float) (noErrors + errors) * 100);
        gui.errorsBar.setValue (pctErrors);
        // The bar's length is the percentage, but its text is the raw failure count.
        gui.errorsBar.setString (Integer.toString (errors));
        // Danger from 75 percent, warning from 50 percent.
        colorBar (gui.errorsBar, pctErrors, 75L, 50L);
    }

    private void setLabels ()
    {
        try
        {
            // One try covers every label. The first failure leaves it and all later labels unset,
            // and the error goes to stdout.
            gui.titleLabel.setText (ResourceBundle.getMessage ("Xtrimmer.askOnce"));
            gui.clientsLabel.setText (ResourceBundle.getMessage ("Xtrimmer.Clients"));
            gui.queriesLabel.setText (ResourceBundle.getMessage ("Xtrimmer.Queries"));
            gui.copyrightLabel.setText (ResourceBundle.getMessage ("Xtrimmer.Copyright"));
            gui.activeBrokersLabel.setText (ResourceBundle.getMessage ("Xtrimmer.ActiveBrokers"));
            gui.pendingActionsLabel.setText (ResourceBundle.getMessage ("Xtrimmer.PendingActions"));
            gui.resultsLabel.setText (ResourceBundle.getMessage ("Xtrimmer.Results"));
            gui.memoryUsageLabel.setText (ResourceBundle.getMessage ("Xtrimmer.MemoryUsage"));
            gui.wrappersLabel.setText (ResourceBundle.getMessage ("Xtrimmer.Wrappers"));
            gui.wrappersBar.setToolTipText (ResourceBundle.getMessage ("Xtrimmer.Wrappers.ToolTip"));
            gui.errorsLabel.setText (ResourceBundle.getMessage ("Xtrimmer.Errors"));
            gui.errorsBar.setToolTipText (ResourceBundle.getMessage ("Xtrimmer.Errors.ToolTip"));
        }
        catch (Exception e)
        {
            System.out.println ("exception e=" + e);
            e.printStackTrace ();

        }
    }

    //Colors the bar: danger at or above the first threshold, warning at or above the second
    private void colorBar (javax.swing.JProgressBar bar, long val, long warnThreshold, long dangerThreshold)
    {
        // The first threshold gives dangerColor and the second gives warnColor, so callers must
        // pass the higher value first.
        if (val >= warnThreshold)
            bar.setForeground (dangerColor);
        else if (val >= dangerThreshold)
            bar.setForeground (warnColor);
        else
            bar.setForeground (whiteColor);
    }

}

/*
 * Shows the server's StatusPanel in a Swing window with a File menu and a Help menu. Each menu
 * action calls into the panel or prints diagnostics between separator lines on standard output.
 * Closing the window or choosing quit asks the panel to exit the server. The constructor order
 * matters: the look and feel is set first, then the icon, the menu bar, the panel, pack and
 * display, and the window listener is registered last.
 */
package calrevik.server.control;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import calrevik.server.TrimmerLog;
import calrevik.server.control.gui.StatusPanel;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;

class ControlFrame extends JFrame implements WindowListener, ActionListener
{
    /**
     * Supplied by the constructor and set to null when the window closes; all menu actions call
     * into it.
     */
    private StatusPanel panel = null;
    /**
     * Kept as fields because actionPerformed identifies the clicked item by reference comparison.
     */
    private JMenuItem   listThreadsItem, listWrappersItem, listPendingsItem, cleanMemoryItem, quitItem, aboutItem;

    public ControlFrame( String name, StatusPanel p)
    {
        super( name);        
        panel = p;

        try{
            // Set before buildMenuBar creates any component so that they take the cross-platform
            // look; any failure keeps the default look and is ignored.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) { /* ignore the exception for not critical */ }

        // set the application icon if possible
        try
        {
            // The icon path is ServerConfig.getRoot() joined to this property value by plain
            // concatenation, with no separator added in between.
            String iconName = System.getProperty( "calrevik.serverGUI.icon");
            if( iconName == null)
                TrimmerLog.errorMsg("XTrimmerFrame: could not load icon. Check the calrevik.serverGUI.icon"
                    +" property in server.conf");
            else 
                setIconImage( getToolkit().getImage( ServerConfig.getRoot() + iconName));
        } 
        catch(Exception e) 
        {
            TrimmerLog.errorMsg("XTrimmerFrame: could not load icon. Check the calrevik.serverGUI.icon"
                    +" property in server.conf. Caught:"+e);
        }
        // The menu bar and panel are added before pack so that the packed size includes them.
        buildMenuBar();                
        getContentPane().add( panel, BorderLayout.CENTER);
        
        pack();
        setVisible( true);
        addWindowListener( this);
    }
          
    /** Do nothing for now.
     */
    public void windowActivated( WindowEvent e){}
    /** Do nothing for now.
     */
    public void windowClosed( WindowEvent e){}
    /** Do nothing for now.
     */
    public void windowDeactivated( WindowEvent e){}
    /** Do nothing for now.
     */
    public void windowDeiconified( WindowEvent e){}
    /** Do nothing for now.
     */
    public void windowIconified( WindowEvent e){}
    /** Do nothing for now.
     */
    public void windowOpened( WindowEvent e){}
    /** Disposes the frame and asks the panel to quit.
     */
    public void windowClosing( WindowEvent e)
    {
        // The frame is disposed first, then the server exit is requested only when the event comes
        // from this frame.
        dispose();
        if( e.getSource() == this)
        {
           panel.exitServer();
        }
        // Drops the panel reference once the window is gone.
        panel = null;
    }
   
   public void actionPerformed( ActionEvent e)
   {
      // Only menu items are handled; the quit branch has no return and falls through to the later
      // comparisons, none of which match quitItem.
      if( e.getSource() instanceof JMenuItem)
      {
         JMenuItem currentItem = (JMenuItem) e.getSource();

         if( currentItem == quitItem)
         {
            panel.exitServer();                
         }
         if( currentItem == listThreadsItem)
         {
            System.out.println( "\n-------------------------------------------------------");
            // ThreadGroup.list prints to standard output; because action events run on the Swing
            // event thread, this lists that thread's group and its subgroups.
            Thread.currentThread().getThreadGroup().list();
            System.out.println( "-------------------------------------------------------\n");
            return;
         }
         if( currentItem == listWrappersItem)
         {
            System.out.println( "\n-------------------------------------------------------");            
            panel.printWrapperStatus();
            System.out.println( "-------------------------------------------------------\n");
            return;
         }
         if( currentItem == cleanMemoryItem)
         {
            // Unlike the other diagnostics, this prints nothing and only asks the panel to reset
            // its memory display.
            panel.resetMemoryDisplay();
            return;
         }
         if( currentItem == listPendingsItem)
         {
            System.out.println( "\n-------------------------------------------------------");
            panel.printPendingStatus();
            System.out.println( "-------------------------------------------------------\n");
            return;
         }
         if( currentItem == aboutItem)
         {
            panel.showAboutDialog();
            return;
         }
      }
   }
   /**
    * Builds File (thread, wrapper and pending listings, clean memory, quit) and Help (about),
    * registering this frame as the listener for every item.
    */
   private void buildMenuBar()
   {
      JMenuBar bar = new JMenuBar();
      setJMenuBar( bar);
      
      // build the items into the menu "File"
      JMenu fileMenu = new JMenu( ResourceBundle.getMessage( "XtrimmerFrame.Menu.file"));
      // Alt+F opens the File menu; Alt+H opens Help below.
      fileMenu.setMnemonic( KeyEvent.VK_F);
      bar.add( fileMenu);
     
      listThreadsItem = new JMenuItem( ResourceBundle.getMessage( "XtrimmerFrame.MenuItem.file.listThread"));
      // Ctrl+T, Ctrl+W and Ctrl+P are the shortcuts for the three listings; clean memory and quit
      // have no shortcut.
      listThreadsItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_T, ActionEvent.CTRL_MASK));
      listThreadsItem.getAccessibleContext().setAccessibleDescription(
                "List every thread in the server with its status");
      listThreadsItem.addActionListener( this);
      fileMenu.add( listThreadsItem);

      listWrappersItem = new JMenuItem( ResourceBundle.getMessage( "XtrimmerFrame.MenuItem.file.listWrappers"));
      listWrappersItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_W, ActionEvent.CTRL_MASK));
      listWrappersItem.getAccessibleContext().setAccessibleDescription(
                "List status of the wrappers (active/broken)");
      listWrappersItem.addActionListener( this);
      fileMenu.add( listWrappersItem);
    
      listPendingsItem = new JMenuItem( ResourceBundle.getMessage( "XtrimmerFrame.MenuItem.file.listPendings"));
      listPendingsItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_P, ActionEvent.CTRL_MASK));
      listPendingsItem.getAccessibleContext().setAccessibleDescription(
                "List the pending actions");
      listPendingsItem.addActionListener( this);
      fileMenu.add( listPendingsItem);
                
      cleanMemoryItem =  new JMenuItem( ResourceBundle.getMessage( "XtrimmerFrame.MenuItem.file.cleanMemory"));      
      cleanMemoryItem.addActionListener( this);
      fileMenu.add( cleanMemoryItem);
      
      quitItem =  new JMenuItem( ResourceBundle.getMessage( "XtrimmerFrame.MenuItem.file.quit"));      
      quitItem.addActionListener( this);
      fileMenu.add( quitItem);

      // The horizontal glue takes up the free width, so the Help menu sits at the right edge of
      // the bar.
      bar.add( Box.createHorizontalGlue());
      //------------------------------------------
      // build the items into the menu "Help"      
      JMenu helpMenu = new JMenu( ResourceBundle.getMessage( "XtrimmerFrame.Menu.help"));
      helpMenu.setMnemonic( KeyEvent.VK_H);
      bar.add( helpMenu);
         
      // The about label is a compound message whose {0} is the product name from GlobalConfig.
      aboutItem = new JMenuItem( ResourceBundle.getCompoundMessage( "XtrimmerFrame.MenuItem.help.about",
                new Object[] {GlobalConfig.getProductName()}));
      aboutItem.addActionListener( this);
      helpMenu.add( aboutItem);
   }
};

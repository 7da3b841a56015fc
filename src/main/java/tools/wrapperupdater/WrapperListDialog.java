/*
 * Builds the AWT main window of the wrapper update tool and drives updates through an
 * UpdateManager. The constructor first loads the wrapper sources into a WrapperUpdateTableModel,
 * then lays out a table over that model with menus and buttons, and registers itself as the action
 * listener of each of them. Starting an update runs the manager on a new thread for the checked
 * wrapper names and disables the controls, which stay disabled until reload is called; reload
 * re-enables them and refills the same model. A message handed to handleString between the
 * clearing step in loadWrappers and the end of that load is shown in an error dialog.
 */
package tools.wrapperupdater;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.serverapi.WDKException;
import calrevik.server.security.PermissionException;
import calrevik.util.ConfigException;
import calrevik.util.ResourceBundle;
import calrevik.wrapper.update.DefaultUpdateTaskFactory;
import calrevik.wrapper.update.StringListener;
import calrevik.wrapper.update.UpdateManager;
import calrevik.wrapper.update.UpdateTaskFactory;
import calrevik.wrapper.update.ValueHolder;

/**
 * Gui of the wrapper update utility.
 * It displays a list of wrappers with their update url
 * and the date of the last update.
 * The selected wrappers can be updated.
 * All strings used in the gui are read from
 * the resource bundle or constants
 * defined here.
 *
 * @see calrevik.util.ResourceBundle
 */
public class WrapperListDialog
   extends Frame
   implements calrevik.widget.Reloadable, ActionListener, StringListener
{
   /**
    * These texts are read from the resource bundle once, when the class loads; the WDKException
    * case reuses adapterErrorMessage.
    */
   private static String configErrorMessage = ResourceBundle.getMessage( "WrapperListDialog.ConfigException" );
   private static String permissionErrorMessage = ResourceBundle.getMessage( "WrapperListDialog.PermissionException" );
   private static String adapterErrorMessage = ResourceBundle.getMessage( "WrapperListDialog.AdapterException" );

   /**
    * Lets paint move focus to the update button on the first paint only.
    */
   private boolean firstPaint = true;

   private MenuBar menuBar = new MenuBar();
   private Menu fileMenu = new Menu( ResourceBundle.getMessage( "Label.File" ), false );
   private MenuItem updateItem = new MenuItem( ResourceBundle.getMessage( "Label.Update" ) );
   private MenuItem exitItem = new MenuItem( ResourceBundle.getMessage( "Label.Exit" ) );
   private Menu toolsMenu = new Menu( ResourceBundle.getMessage( "Label.Tools" ), false );
   private MenuItem selectItem = new MenuItem( ResourceBundle.getMessage( "Label.Select" ) );
   private MenuItem unselectItem = new MenuItem( ResourceBundle.getMessage( "Label.Unselect" ) );
   private MenuItem customizeItem = new MenuItem( ResourceBundle.getMessage( "Label.Customize" ) );
   private Menu helpMenu = new Menu( ResourceBundle.getMessage( "Label.Help" ), false );
   private MenuItem aboutItem = new MenuItem( ResourceBundle.getMessage( "Label.About" ) );

   private Button updateButton = new Button( ResourceBundle.getMessage( "Label.Update" ) );
   private Button selectButton = new Button( ResourceBundle.getMessage( "Label.Select" ) );
   private Button unselectButton = new Button( ResourceBundle.getMessage( "Label.Unselect" ) );

   private String configPath;
   /**
    * False while an update runs; processWindowEvent ignores close requests then.
    */
   private boolean controlsEnabled = true;

   /**
    * Created by the first load and kept afterwards, so the JTable built in initLayout stays bound
    * to it across reloads.
    */
   private WrapperUpdateTableModel wrapperModel = null;

   /**
    * Replaced by every load; refresh and startUpdate use whichever manager the last load created.
    */
   private UpdateManager updater = null;
   /**
    * The same ValueHolder object is passed to every UpdateManager and to each CustomizeDialog, so
    * both work on one shared holder.
    */
   private ValueHolder updateListener = new ValueHolder();
   private UpdateTaskFactory wrapperSource = null;
   /**
    * Written by handleString and read at the end of loadWrappers.
    */
   private String message = null;

   /**
    * This constructor is used during initialization of the utility.
    * Afterwards the application may call refresh and reload.
    *
    * @param aConfigPath the configuration path
    */
   public WrapperListDialog( String aConfigPath )
   {
      configPath = aConfigPath;

      // Must run before initLayout, because the layout builds the JTable from wrapperModel and
      // installs its sort handler; with a null model that step would fail.
      loadWrappers();
      initLayout();

      // Enabling these masks makes AWT deliver window and component events to processWindowEvent
      // and processComponentEvent below without any listener being added.
      enableEvents( AWTEvent.WINDOW_EVENT_MASK );
      enableEvents( AWTEvent.COMPONENT_EVENT_MASK );

      // register action listeners
      updateItem.addActionListener( this );
      exitItem.addActionListener( this );
      selectItem.addActionListener( this );
      unselectItem.addActionListener( this );
      customizeItem.addActionListener( this );
      aboutItem.addActionListener( this );
      updateButton.addActionListener( this );
      selectButton.addActionListener( this );
      unselectButton.addActionListener( this );
   }

   /**
    * Only stores the text; it is displayed by loadWrappers, not here.
    */
   public void handleString( String aMessage )
   {
      // called from updateManager
      message = aMessage;
   }

   /**
    * Called to stop updating.
    */
   public void refresh()
   {
      // Only stops the manager; the controls stay disabled until reload is called.
      updater.stop();
   }

   public void reload()
   {
      // Re-enables the controls that startUpdate disabled before loading the wrapper list again.
      setControlsEnabled( true );
      loadWrappers();
   }

   protected void processWindowEvent( WindowEvent aEvent )
   {
      // While an update runs the controls are disabled, so a close request is dropped and the
      // window stays open.
      if( aEvent.getID() == aEvent.WINDOW_CLOSING && controlsEnabled == true )
         exit();
   }

   protected void processComponentEvent( ComponentEvent aEvent )
   {
      // Each time the window is shown, focus goes to the update button so an update can be started
      // from the keyboard.
      if( aEvent.getID() == aEvent.COMPONENT_SHOWN )
         focusUpdateButton();
   }

   // load (or reload) wrappers and display a dialog while loading
   private void loadWrappers()
   {
      // The loading dialog is shown before the manager is built and disposed only after the model
      // is filled and sorted.
      MessageDialog dialog = new MessageDialog( this,
                                                ResourceBundle.getMessage( "WrapperListDialog.ToolName" ),
                                                ResourceBundle.getMessage( "WrapperListDialog.Loading" ) );
      dialog.setVisible( true );
      wrapperSource = new DefaultUpdateTaskFactory();

      try
      {
         // Each of the four catch blocks shows the error text plus the exception message and then
         // calls exit, which ends the process, so the code below runs only with a constructed
         // manager.
         updater = new UpdateManager( configPath, wrapperSource, true, this, updateListener );
      }
      catch( ConfigException aCE )
      {
         JOptionPane.showMessageDialog( null, configErrorMessage + "\n\n" + aCE.getMessage(),
                                        ResourceBundle.getMessage( "WrapperListDialog.Error" ), JOptionPane.ERROR_MESSAGE );
         exit();
      }
      catch( PermissionException aPE )
      {
         JOptionPane.showMessageDialog( null, permissionErrorMessage + "\n\n" + aPE.getMessage(),
                                        ResourceBundle.getMessage( "WrapperListDialog.Error" ), JOptionPane.ERROR_MESSAGE );
         exit();
      }
      catch( AdapterException aAE )
      {
         JOptionPane.showMessageDialog( null, adapterErrorMessage + "\n\n" + aAE.getMessage(),
                                        ResourceBundle.getMessage( "WrapperListDialog.Error" ), JOptionPane.ERROR_MESSAGE );
         exit();
      }
      catch( WDKException aWE )
      {
         JOptionPane.showMessageDialog( null, adapterErrorMessage + "\n\n" + aWE.getMessage(),
                                        ResourceBundle.getMessage( "WrapperListDialog.Error" ), JOptionPane.ERROR_MESSAGE );
         exit();
      }

      // Drops any text set while the manager was being constructed, so only text handed in while
      // the sources are collected can reach the error dialog below.
      if( message != null )
         message = null;

      // The first load creates the model; later loads refill the same model, which fires a data
      // change to the existing table.
      if( wrapperModel == null )
         wrapperModel = new WrapperUpdateTableModel( updater.collectSources() );
      else
         wrapperModel.setWrappers( updater.collectSources() );

      // Column 1 holds the backend name; ascending String order is case-sensitive, so e.g. "Zeta"
      // sorts before "alpha".
      wrapperModel.sortByColumn( 1 ); // sort by wrapper name
      dialog.dispose();

      // An empty message counts as none and shows no dialog.
      if( message != null && message.length() > 0 )
         JOptionPane.showMessageDialog( this, message,
                                        ResourceBundle.getMessage( "WrapperListDialog.Error" ), JOptionPane.ERROR_MESSAGE );
   }

   // layout all gui controls
   protected void initLayout()
   {
      // generic settings
      setTitle( ResourceBundle.getMessage( "WrapperListDialog.ToolName" ) );
      setBackground( SystemColor.info );

      // content
      Panel content = new Panel( new calrevik.widget.XYLayout( 660, 500 ) );
      // The panel uses an absolute XYLayout of 660 by 500, and each child below is placed by x, y,
      // width and height.
      add( content );

      setMenuBar( menuBar );
      menuBar.add( fileMenu );
      menuBar.add( toolsMenu );
      menuBar.add( helpMenu );

      fileMenu.add( updateItem );
      // AWT shows a MenuItem labelled "-" as a separator line.
      fileMenu.add( new MenuItem( "-" ) );
      fileMenu.add( exitItem );

      toolsMenu.add( selectItem );
      toolsMenu.add( unselectItem );
      toolsMenu.add( customizeItem );

      helpMenu.add( aboutItem );

      // ----- main part: list of wrappers and update control -----
      // headline
      content.add( new Label( ResourceBundle.getMessage( "WrapperListDialog.SelectWrapper" ) ),
                   new calrevik.widget.XYConstraints( 10, 10, 400, 15 ) );

      // wrapper table
      JTable table = new JTable( wrapperModel );
      // Registers the header mouse listener that sorts the model; it also turns off column
      // selection on the table.
      wrapperModel.installSortHandler( table );
      // With selection turned off, the only way to mark wrappers is the checkbox column that the
      // model edits.
      table.setRowSelectionAllowed( false );
      table.setColumnSelectionAllowed( false );
      table.setCellSelectionEnabled( false );
      // Indices 0 to 4 assume the model's five columns; a model with fewer columns would fail
      // here.
      table.getColumnModel().getColumn( 0 ).setPreferredWidth( 50 );
      table.getColumnModel().getColumn( 1 ).setPreferredWidth( 140 );
      table.getColumnModel().getColumn( 2 ).setPreferredWidth( 60 );
      table.getColumnModel().getColumn( 3 ).setPreferredWidth( 70 );
      table.getColumnModel().getColumn( 4 ).setPreferredWidth( 140 );

      content.add( new JScrollPane( table ), new calrevik.widget.XYConstraints( 10, 35, 640, 420 ) );

      // bottom-left: copyright
      content.add( new Label( ResourceBundle.getMessage( "WrapperListDialog.Copyright1" ) ),
                   new calrevik.widget.XYConstraints( 10, 460, 250, 15 ) );
      content.add( new Label( ResourceBundle.getMessage( "WrapperListDialog.Copyright2" ) ),
                   new calrevik.widget.XYConstraints( 10, 480, 250, 15 ) );

      // bottom-right: buttons
      content.add( selectButton, new calrevik.widget.XYConstraints( 270, 463, 120, 30 ) );
      content.add( unselectButton, new calrevik.widget.XYConstraints( 400, 463, 120, 30 ) );
      content.add( updateButton, new calrevik.widget.XYConstraints( 530, 463, 120, 30 ) );

      // end layout controls
      pack();
   }

   // enable or disable the gui controls
   private void setControlsEnabled( boolean aEnabled )
   {
      // Customize and About stay enabled during an update; only update, select, unselect and exit
      // are switched.
      updateButton.setEnabled( aEnabled );
      selectButton.setEnabled( aEnabled );
      unselectButton.setEnabled( aEnabled );

      updateItem.setEnabled( aEnabled );
      exitItem.setEnabled( aEnabled );
      selectItem.setEnabled( aEnabled );
      unselectItem.setEnabled( aEnabled );

      // Read by processWindowEvent to decide whether closing is allowed.
      controlsEnabled = aEnabled;
   }

   // ----- event handling -----
   public void actionPerformed( ActionEvent aEvent )
   {
      // Sources are compared by identity, so each menu item and its matching button share one
      // action; an unknown source is ignored.
      Object src = aEvent.getSource();

      if( src == selectItem || src == selectButton )
         wrapperModel.setAllSelected( true );
      else if( src == unselectItem || src == unselectButton )
         wrapperModel.setAllSelected( false );
      else if( src == customizeItem )
         showCustomizeDialog();
      else if( src == updateItem || src == updateButton )
         startUpdate();
      else if( src == exitItem )
         exit();
      else if( src == aboutItem )
         showAbout();
   }

   // invoke the dialog for customizing the update process
   private void showCustomizeDialog()
   {
      // Receives the shared updateListener, the same holder the manager was built with.
      CustomizeDialog dialog = new CustomizeDialog( this, updateListener );
      dialog.setVisible( true );
   }

   // invoke the about dialog
   private void showAbout()
   {
      AboutDialog dialog = new AboutDialog( this, configPath );
      dialog.setVisible( true );
   }

   // update the selected wrappers in a background thread
   private void startUpdate()
   {
      // Empty when no row is checked, in which case nothing happens.
      String[] names = wrapperModel.getSelectedNames();

      if( names.length > 0 )
      {
         UpdateProgressDialog dialog = new UpdateProgressDialog( this, names );
         // Controls are disabled before the thread starts and are re-enabled only by reload.
         setControlsEnabled( false );
         dialog.setVisible( true );
         // The manager is configured with the names and the progress dialog before its thread
         // starts; the thread is named after the tool.
         updater.configure( names, dialog );
         new Thread( updater, ResourceBundle.getMessage( "WrapperListDialog.ToolName" ) ).start();
      }
   }

   // exit application
   private void exit()
   {
      // System.exit ends the whole process, so the callers in loadWrappers never continue past
      // this call.
      dispose();
      System.exit( 0 );
   }

   // ----- make gui controllable via keyboard -----
   public void paint( Graphics aG )
   {
      super.paint( aG );

      // Focus is requested once, after the first paint, in addition to the request made when the
      // window is shown.
      if( firstPaint )
      {
         focusUpdateButton();
         firstPaint = false;
      }
   }

   private void focusUpdateButton()
   {
      updateButton.requestFocus();
   }
}

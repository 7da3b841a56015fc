/*
 * Shows the progress of an update over a list of targets: a table model holds a row per target,
 * and handlePair, called as each result arrives, passes the status to the model, advances the
 * progress bar and refreshes the label and buttons. Completion is completedCount reaching
 * targets.length: until then only Stop is enabled, afterwards only OK. Stop marks the run stopped,
 * asks the parent to refresh and sets the count to the total, so the dialog shows the stopped
 * message with OK enabled. OK reloads the parent list and disposes the dialog.
 */
package tools.wrapperupdater;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import calrevik.util.ResourceBundle;
import calrevik.widget.PositionConstraints;
import calrevik.widget.PositionLayout;
import calrevik.widget.WidgetDialog;
import calrevik.wrapper.update.PairListener;
import calrevik.wrapper.update.UpdateStatus;

public class UpdateProgressDialog extends Dialog implements WidgetDialog, ActionListener,
                                                            PairListener {
  /**
   * Makes paint move focus to Stop only once.
   */
  private boolean firstShow = true;

  private Button okButton = new Button(ResourceBundle.getMessage("Button.OK"));
  private Button stopButton = new Button(ResourceBundle.getMessage("Button.Stop"));
  private Label statusLabel = new Label(ResourceBundle.getMessage("UpdateStatus.Updating"));
  private JProgressBar progressBar;
  /* The parent */
  private WrapperListDialog updater;
  /* The model for the UpdateStatus's, rows of the jtable */
  private UpdateStatusTableModel statusModel = null;
  /* The update targets */
  private String[] targets;
  /* Number of targets that have results */
  private int completedCount = 0;
  /* Indicator if the update process has been stopped */
  private boolean stopped = false;

  public UpdateProgressDialog(WrapperListDialog updater, String[] targets) {
    super(updater);
    this.updater = updater;
    this.targets = targets;
    // The model must exist before buildLayout, which builds the JTable on it.
    this.createStatusModel();
    this.buildLayout();
    Point loc = updater.getLocation();
    this.setLocation(loc.x + 100, loc.y + 100);
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // Component events are needed so processComponentEvent receives COMPONENT_SHOWN.
    enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
    okButton.addActionListener(this);
    stopButton.addActionListener(this);
  }

   //===================================================================
  // implements PairListener
  //===================================================================
  public void handlePair(String AccountId, UpdateStatus status) {
    // The status is passed to the model under the target id given by the caller.
    statusModel.setStatus(AccountId, status);
    completedCount++;
    // The bar's range is 0 to targets.length, so its value is the number of results. Example: 4
    // targets with 2 results shows the bar half full.
    progressBar.setValue(completedCount);
    refreshStatus();
  }

  protected void processWindowEvent(WindowEvent ev) {
    if (ev.getID() == WindowEvent.WINDOW_CLOSING) {
      // Closing while the run is still going acts as Stop, which does not dispose; once OK is
      // enabled, a second close acts as OK and disposes.
      if (okButton.isEnabled()) {
        okClicked();
      }
      else {
        stopClicked();
      }
    }
  }

  protected void processComponentEvent(ComponentEvent ev) {
    if (ev.getID() == ComponentEvent.COMPONENT_SHOWN) {
      // give the focus to the stop button once the dialog is shown
      this.focusStopButton();
    }
  }

  private void createStatusModel() {
    this.statusModel = new UpdateStatusTableModel(this.targets);
  }

  private void refreshStatus() {
    String message;
    // Example: with 3 targets, complete becomes true after the third result, or at once after Stop
    // sets the count to 3.
    boolean complete = completedCount >= targets.length;
    if (stopped) {
      message = ResourceBundle.getMessage("UpdateStatus.UpdateStopped");
    }
    else {
      message = complete?
                ResourceBundle.getMessage("UpdateStatus.UpdateComplete")
                :ResourceBundle.getMessage("UpdateStatus.Updating");
    }
    statusLabel.setText(message);

    stopButton.setEnabled(!complete);
    okButton.setEnabled(complete);
  }

  protected void buildLayout() {
    this.setTitle(ResourceBundle.getMessage("UpdateStatus.Title"));
    this.setBackground(SystemColor.control);
    Panel pnl = new Panel(new PositionLayout(900, 400));
    this.add(pnl);
    JTable statusTable = new JTable(statusModel);
    // The rows start out sorted by the first column.
    statusModel.sortByColumn(0);
    statusTable.setRowSelectionAllowed(false);
    statusTable.setColumnSelectionAllowed(false);
    statusTable.setCellSelectionEnabled(false);
    TableColumnModel colModel = statusTable.getColumnModel();
    colModel.getColumn(0).setPreferredWidth(280);
    colModel.getColumn(1).setPreferredWidth(300);
    colModel.getColumn(2).setPreferredWidth(300);
    JScrollPane scp = new JScrollPane(statusTable);
    pnl.add(scp, new PositionConstraints(10, 10, 880, 340));
    pnl.add(statusLabel, new PositionConstraints(10, 355, 300, 15));
    // The bar is created here, before the constructor returns, so it exists by the time handlePair
    // can run.
    progressBar = new JProgressBar( 0, this.targets.length );
    pnl.add( progressBar, new PositionConstraints(10, 375, 610, 20) );
    pnl.add(stopButton, new PositionConstraints(830, 360, 60, 30));
    pnl.add(okButton, new PositionConstraints(760, 360, 60, 30));
    // Sets the first label and button state; with zero targets the run counts as complete at once,
    // so only OK is enabled.
    this.refreshStatus();
    this.pack();
  }

  public void actionPerformed(ActionEvent ev) {
    Object evSrc = ev.getSource();
    if (evSrc == okButton) {
      okClicked();
    }
    else if (evSrc == stopButton) {
      stopClicked();
    }
  }

  private void okClicked(){
    // The parent reloads before this dialog is disposed.
    updater.reload();
      dispose();
  }

  private void stopClicked() {
    this.stopped = true;
    updater.refresh();
    // Forcing the count to the total makes refreshStatus disable Stop and enable OK; the stopped
    // flag picks the stopped message.
    this.completedCount = this.targets.length;
    refreshStatus();
  }

  public void paint(Graphics g) {
    super.paint(g);
    // Focus is set in both paint and COMPONENT_SHOWN; the flag limits the paint path to the first
    // paint.
    if ( firstShow ) {
      focusStopButton();
      firstShow = false;
    }
  }

  private void focusStopButton() {
    stopButton.requestFocus();
  }
}

/*
 * Lets the user pick a connection timeout from three fixed values and stores the choice in a
 * ValueHolder, in milliseconds. The Choice entries are added in the same order as timeoutValues,
 * so a position in the list is also an index into that array. The constructor fills the list, then
 * selects the entry matching the current setting. OK writes the selected value back; Cancel or
 * closing the window disposes without changing the setting.
 */
package tools.wrapperupdater;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import calrevik.util.ResourceBundle;
import calrevik.widget.PositionConstraints;
import calrevik.widget.PositionLayout;
import calrevik.widget.WidgetDialog;
import calrevik.wrapper.update.ValueHolder;

/**
 * Dialog to configure wrapperUpdated setting (connection timeout). 
 */
public class CustomizeDialog extends Dialog implements WidgetDialog, ActionListener {
    /* Selectable connection timeouts, in milliseconds */
    private static final int[] timeoutValues = {
                        15000,
                        60000,
                        120000
	};
	
	private Button okButton = new Button( ResourceBundle.getMessage("Button.OK"));
	private Button cancelButton = new Button( ResourceBundle.getMessage("Button.Cancel"));

	private Choice timeoutChoice = null;
	/**
	 * Holds the timeout in milliseconds; it is read when the dialog opens and written only by
	 * applyAndClose.
	 */
	private ValueHolder settings = null;

	
	public CustomizeDialog(Frame parent, ValueHolder settings) {
        super( parent );
        this.settings = settings;
        
        timeoutChoice = new Choice(); // created before the layout is built, which fills it
        
        this.buildLayout();
        // This has to follow buildLayout, because the Choice is still empty until buildLayout adds
        // the entries.
        timeoutChoice.select(this.currentTimeoutIndex());
        
        Point loc = parent.getLocation();
        this.setLocation(loc.x + 100, loc.y + 100);
        
        enableEvents( AWTEvent.WINDOW_EVENT_MASK );      
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
	}
	
	
	protected void processWindowEvent(WindowEvent e) {
        if ( e.getID() == WindowEvent.WINDOW_CLOSING) {
            close();
        }
	}
	
	
	protected void buildLayout() {
        this.setTitle( ResourceBundle.getMessage("CustomizeDialogTools.Title"));
        this.setBackground(SystemColor.control);

        Panel pnl = new Panel( new PositionLayout(270, 100) );
        this.add(pnl); 
        
        
        pnl.add(new Label(
                            ResourceBundle.getMessage("CustomizeDialogTools.ConnectionTimeout")),
                            new PositionConstraints(10, 10, 140, 30) ); 
        
        // These three labels must stay in the same order as timeoutValues, because selectedTimeout
        // maps the chosen position straight to that array.
        timeoutChoice.add(ResourceBundle.getMessage("CustomizeDialogTools.timeout_15sec"));
        timeoutChoice.add(ResourceBundle.getMessage("CustomizeDialogTools.timeout_1minute"));
        timeoutChoice.add(ResourceBundle.getMessage("CustomizeDialogTools.timeout_2minutes"));
        pnl.add(timeoutChoice, new PositionConstraints(160, 10, 100, 30) );
        
        pnl.add(okButton, new PositionConstraints(130, 60, 60, 30) );
        pnl.add(cancelButton, new PositionConstraints(200, 60, 60, 30) );
        this.pack();
	}
	
	
	public void actionPerformed( ActionEvent ev ) {
        Object src = ev.getSource();
        if ( src == okButton ) {
            applyAndClose();
        }
        else if ( src == cancelButton ) {
            close();
        }
	}
	
	public void close() {
        dispose();
	}
	
	public void applyAndClose() {
		// Example: choosing the second entry stores 60000.
		settings.setValue(this.selectedTimeout());
		dispose();
	}
	
	
	public void paint( Graphics g ) {
        super.paint(g);
        // Focus goes to Cancel on every repaint, so pressing Enter by default leaves the setting
        // unchanged.
        cancelButton.requestFocus();
	}

	
	/** @return the index of the timeoutValue corresponding to the contained setting */
	private int currentTimeoutIndex() {
		// Any value not in timeoutValues falls through to index 1. Example: a stored 30000 shows
		// as the one-minute entry, and pressing OK would then store 60000.
		int currentTimeout = settings.getValue();
		for (int i = 0; i<timeoutValues.length; i++) {
			if (timeoutValues[i] == currentTimeout) {
				return i;
			}
		}
		
		return 1; //by default: 1 minute
	}
	
	
	/** @return the timeout value currently selected in the dialog: in milliseconds */
	private int selectedTimeout() {
		// The constructor always selects an entry, so the index is 0 to 2 and the array access
		// stays in range.
		return timeoutValues[timeoutChoice.getSelectedIndex()];
	}
	
}

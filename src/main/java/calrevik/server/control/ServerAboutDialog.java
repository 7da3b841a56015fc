/*
 * Modal AWT dialog that shows the product name, version and build, a rights text and an
 * information area, with a logo and an OK button laid out by AboutPanelServerGUI. The constructor
 * builds and colors the panel. initPanel must run after that because it uses the panel to load the
 * logo and set the fonts and the button label. show reloads the texts from the resource bundle
 * each time, and both the OK button and closing the window hide the dialog instead of disposing
 * it, so it can be shown again.
 */
package calrevik.server.control;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;

import calrevik.server.TrimmerLog;
import calrevik.server.control.gui.AboutPanelServerGUI;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;
import calrevik.util.ServerConfig;

/**
 * About dialog of the server GUI: product name, version, rights and information.
 */
public class ServerAboutDialog extends Dialog {

	protected ServerStatusPanel owner = null;
	protected AboutPanelServerGUI panel = null;

	///////////////////////////////////
	//
	// public methods
	//
	///////////////////////////////////
	public ServerAboutDialog(ServerStatusPanel owner, Frame frame) {
		// Modal, because the third argument is true; the placeholder title is replaced at once by
		// the localized one.
		super(frame, "About Dialog", true);

		setTitle(ResourceBundle.getMessage("AboutDialogServer.Title") + ' ' + GlobalConfig.getProductName());

		setLayout(new BorderLayout());

		AboutPanelServerGUI possiblePanel = new AboutPanelServerGUI();

		add("Center", possiblePanel);

		// resize uses the fixed 525 by 360 size that preferredSize reports.
		resize(preferredSize());

		validate();

		pack();

		this.owner = owner;

		setBackground(ServerStatusPanel.backgroundColor);

		// panel is still null at this point in every new dialog, so this branch always runs and
		// builds the panel's layout.
		if (this.panel==null) {
			panel = (AboutPanelServerGUI) possiblePanel;

			panel.buildLayout();
			panel.setBackground(ServerStatusPanel.backgroundColor);	
		}
	
		panel.buildInfo.setBackground(ServerStatusPanel.backgroundColor);
		panel.titleLabel.setBackground(ServerStatusPanel.backgroundColor);
		panel.versionLabel.setBackground(ServerStatusPanel.backgroundColor);
		panel.copyrightLabel.setBackground(ServerStatusPanel.backgroundColor);
		panel.areaText.setBackground(ServerStatusPanel.backgroundColor);
		
	}

	public void initPanel() {
		try {
			// The logo path is the server root followed by the calrevik.serverGUI.aboutlogo
			// property; any failure is only logged.
			Image logo = getToolkit().getImage(ServerConfig.getRoot() + System.getProperty("calrevik.serverGUI.aboutlogo"));

			panel.buildInfo.setImage(logo);
		}
		catch (Exception ex) {
			TrimmerLog.errorMsg("XTrimmer: could not load logo. Caught:" + ex);
		}

		panel.logoPanel.setBackground(ServerStatusPanel.backgroundColor);
		panel.okButton.setLabel(ResourceBundle.getMessage("AboutDialogServer.buttonOK"));
		updateTexts();
		panel.titleLabel.setFont(ServerStatusPanel.largeFont);
		panel.versionLabel.setFont(ServerStatusPanel.smallFont);
		panel.copyrightLabel.setFont(ServerStatusPanel.smallFont);
		panel.areaText.setFont(ServerStatusPanel.smallFont);
	}

	/**
	 * show dialog
	 */
	@Override
	public void show() {

		// Texts are refreshed on every show, so a reloaded resource bundle shows without
		// rebuilding the dialog.
		updateTexts();

		super.show();
	}

	// Close the dialog when its window is closed
	@Override
	public boolean handleEvent(Event evt) {
		// WINDOW_DESTROY only hides the dialog so it can be reused, and the event is still passed
		// to the superclass.
		switch (evt.id) {
			case Event.WINDOW_DESTROY :
				hide();

				break;

			default :
				break;
		}

		return super.handleEvent(evt);
	}

	@Override
	public boolean action(Event evt, Object arg) {
		// Only the OK button is handled here; other actions return false so the event continues up
		// the component hierarchy.
		if (evt.target instanceof Button) {
			if (evt.target == panel.okButton) {
				hide();

				return true;
			}
		}

		return false;
	}

	@Override
	public Dimension minimumSize() {
		// Fixed size, also used as the preferred size.
		return new Dimension(525, 360);
	}

	@Override
	public Dimension preferredSize() {
		return minimumSize();
	}

	/////////////////////////////////////////
	//
	// private methods
	//
	/////////////////////////////////////////
	private void updateTexts() {
		// A failure is printed, and labels not yet reached keep their previous text.
		try {
			Object[] params = null;
			String message = GlobalConfig.getProductName() + ' ' + ResourceBundle.getMessage("AboutDialogServer.Name");

			panel.titleLabel.setText(message);
			panel.titleLabel.setAlignment(Label.CENTER);
			message = ResourceBundle.getMessage("AboutDialogServer.Version") + ' ' + GlobalConfig.getProductVersion() + " ( " + GlobalConfig.getProductBuild() + " )";
			panel.versionLabel.setText(message);
			panel.versionLabel.setAlignment(Label.CENTER);
			message = ResourceBundle.getMessage("AboutDialogServer.Rights");
			panel.copyrightLabel.setText(message);
			panel.copyrightLabel.setAlignment(Label.CENTER);
			message = ResourceBundle.getMessage("AboutDialogServer.Info");
			panel.areaText.setText(message);
			panel.areaText.setEditable(false);
		}
		catch (Exception ex) {
			System.out.println("exception e=" + ex);

			ex.printStackTrace();
		}

	}
}

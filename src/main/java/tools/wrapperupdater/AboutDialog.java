/*
 * Builds an about box from localized messages plus a logo image read from baseDir's images folder.
 * The content sits at fixed pixel positions in a 420 by 305 panel. The constructor builds the
 * layout, places the dialog 100 pixels right of and below the parent, and routes window events, so
 * both the window's close control and the OK button dispose the dialog.
 */
package tools.wrapperupdater;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import calrevik.util.ResourceBundle;
import calrevik.widget.LoadGraph;
import calrevik.widget.LogoPanel;
import calrevik.widget.PositionConstraints;
import calrevik.widget.PositionLayout;
import calrevik.widget.WidgetDialog;

public class AboutDialog extends Dialog implements WidgetDialog, ActionListener {

  /**
   * Root folder for the logo path; it must be set before buildLayout reads it.
   */
  private String baseDir;
  private Button okButton = new Button( ResourceBundle.getMessage("Button.OK"));

  public AboutDialog( Frame parent, String baseDir ) {
    super( parent );
    // Assigned before buildLayout because the image path is built from it.
    this.baseDir = baseDir;
    this.buildLayout();
    Point loc = parent.getLocation();
    this.setLocation(loc.x + 100, loc.y + 100);
    // Enabling window events lets processWindowEvent receive WINDOW_CLOSING even though no
    // WindowListener is added.
    enableEvents( AWTEvent.WINDOW_EVENT_MASK );
    okButton.addActionListener(this);
  }

  protected void processWindowEvent(WindowEvent e) {
    if ( e.getID() == WindowEvent.WINDOW_CLOSING ) {
      close();
    }
  }

  protected void buildLayout() {
    int width = 420;
    int height = 305;
    int centerWidth = width / 2;
    // Toolkit.getImage returns at once and loads the image lazily, so a missing file raises no
    // error here.
    Image img = this.getToolkit().getImage(baseDir + "/images/askOnce.gif");
    this.setTitle( ResourceBundle.getMessage("AboutDialogTools.About"));
    this.setBackground(SystemColor.control);
    Panel pnl = new Panel( new PositionLayout(width, height) );
    this.add(pnl);

    Font regFont = pnl.getFont();
    // Same face and style, three points smaller, used for the library credit and license lines.
    Font smFont = new Font(regFont.getName(), regFont.getStyle(),   regFont.getSize() - 3);

    Label lbMsg = new Label( ResourceBundle.getMessage("AboutDialogTools.AboutDetail"));
    pnl.add(lbMsg, new PositionConstraints(centerWidth, 10, 5) );

    Label lbVersion = new Label( ResourceBundle.getMessage("AboutDialogTools.Version"));
    pnl.add(lbVersion, new PositionConstraints(centerWidth, 40, 5) );

    Label lbCopyright = new Label( ResourceBundle.getMessage("AboutDialogTools.Copyright"));
    pnl.add(lbCopyright, new PositionConstraints(centerWidth, 70, 5) );

    LogoPanel logoPnl = new LogoPanel( new PositionLayout(156, 63) );
    // The 148 by 55 logo sits inside a 156 by 63 panel, which leaves 8 pixels spare in each
    // direction.
    LoadGraph logoLabel = new LoadGraph( new PositionLayout(148, 55), img, 148, 55 );
    logoPnl.add(logoLabel);
    pnl.add(logoPnl, new PositionConstraints(centerWidth, 100, 5) );

    Label lbProdDesc = new Label( ResourceBundle.getMessage("AboutDialogTools.HTTPClient")) ;
    lbProdDesc.setFont(smFont);
    pnl.add(lbProdDesc, new PositionConstraints(centerWidth, 170, 5) );

    Label lbDist = new Label( ResourceBundle.getMessage("AboutDialogTools.CopyrightHTTPLib"));
    lbDist.setFont(smFont);
    pnl.add(lbDist, new PositionConstraints(centerWidth, 185, 5) );

    // GNU Details.
    Label gnuLicense1 = new Label( ResourceBundle.getMessage("AboutDialogTools.GNULicense"));
    gnuLicense1.setFont(smFont);
    pnl.add(gnuLicense1, new PositionConstraints(centerWidth, 200, 5));
    Label gnuLicense2 = new Label( ResourceBundle.getMessage("AboutDialogTools.GNULicense2"));
    gnuLicense2.setFont(smFont);
    pnl.add(gnuLicense2, new PositionConstraints(centerWidth, 215, 5));
    Label gnuLicense3 = new Label( ResourceBundle.getMessage("AboutDialogTools.GNULicense3"));
    gnuLicense3.setFont(smFont);
    pnl.add(gnuLicense3, new PositionConstraints(centerWidth, 230, 5));

    // The OK button goes at y 270, 80 by 25, near the bottom of the 305-pixel panel.
    pnl.add(okButton, new PositionConstraints(centerWidth, 270, 80, 25, 101) );
    // pack sizes the dialog from the panel's preferred size.
    this.pack();
  }

  public void actionPerformed( ActionEvent ev ) {
    if ( ev.getSource() == okButton ) {
      close();
    }
  }

  public void close() {
    dispose();
  }

  public void paint( Graphics g ) {
    super.paint(g);
    // Focus goes back to OK on every repaint, not only the first.
    okButton.requestFocus();
  }
}

/*
 * Shows one line of message text in a dialog that re-centers itself on the screen each time
 * setVisible is called. The constructor adds the label and packs the dialog, so its size is known
 * before centering.
 */
package tools.wrapperupdater;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;

import calrevik.widget.PositionConstraints;
import calrevik.widget.PositionLayout;
import calrevik.widget.WidgetDialog;

public class MessageDialog extends Dialog implements WidgetDialog {
  public MessageDialog( Frame parent, String title, String msg ) {
      super( parent, title );
      setMessage(msg);
  }

  protected void setMessage( String msg ) {
      this.setBackground(SystemColor.control);
      Panel pnl = new Panel( new PositionLayout() );
      this.add(pnl);
      // Spaces around the text add side padding, and the blank label below adds space under the
      // message.
      pnl.add(new Label("  " + msg + "  "), new PositionConstraints(20, 20 ) );
      pnl.add(new Label(" "), new PositionConstraints(20, 40 ) );
      this.pack();
  }

  public void setVisible(boolean b) {
    super.setVisible(b);
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension containerSize = getSize();
    // Centering uses the packed size. Example: a 1024-pixel-wide screen and a 300-pixel-wide
    // dialog give x = (1024 - 300) / 2 = 362.
    setLocation((screenSize.width - containerSize.width) / 2, (screenSize.height - containerSize.height) / 2);
  }

}

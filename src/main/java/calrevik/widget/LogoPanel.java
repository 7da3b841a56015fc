package calrevik.widget;

import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * The panel that holds a product logo and its captions in the about
 * dialogs.
 */
public class LogoPanel extends Panel {
  public LogoPanel() {
    super();
  }

  public LogoPanel(LayoutManager layout) {
    super(layout);
  }
}

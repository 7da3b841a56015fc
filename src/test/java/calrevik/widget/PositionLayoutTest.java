/*
 * Lays out plain AWT components with XYLayout and PositionLayout and checks the bounds each
 * component gets and the container's preferred size.
 */
package calrevik.widget;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.Test;

/** The updater's windows rest on these layouts placing their components. */
public class PositionLayoutTest {
  static {
    // The static block runs when the class loads, before any test, so containers can be laid out
    // on machines without a display.
    System.setProperty("java.awt.headless", "true");
  }

  private static Component box(int w, int h) {
    Component c = new Component() { };
    c.setPreferredSize(new Dimension(w, h));
    return c;
  }

  @Test
  public void xyLayoutPlacesAtConstraintsAndReportsItsSize() {
    Container p = new Container();
    p.setLayout(new XYLayout(660, 500));
    Component table = box(1, 1);
    Component label = box(30, 12);
    p.add(table, new XYConstraints(10, 35, 640, 420));
    // A constraint of zero width and height leaves the label at its preferred size, 30 by 12, as
    // asserted below.
    p.add(label, new XYConstraints(10, 10, 0, 0));
    p.doLayout();
    assertEquals(new Rectangle(10, 35, 640, 420), table.getBounds());
    assertEquals(new Rectangle(10, 10, 30, 12), label.getBounds());
    assertEquals(new Dimension(660, 500), p.getPreferredSize());
  }

  @Test
  public void centreCodesCentreOnXAndSizelessLayoutWrapsItsComponents() {
    Container p = new Container();
    p.setLayout(new PositionLayout());
    Component label = box(100, 20);
    Component button = box(5, 5);
    // Codes 5 and 101 both centre on x. For the label, 210 minus half of 100 gives 160; for the
    // button, 210 minus half of 80 gives 170. The button takes the given 80 by 25 rather than its
    // 5 by 5 preferred size.
    p.add(label, new PositionConstraints(210, 10, 5));
    p.add(button, new PositionConstraints(210, 270, 80, 25, 101));
    p.doLayout();
    assertEquals(new Rectangle(160, 10, 100, 20), label.getBounds());
    assertEquals(new Rectangle(170, 270, 80, 25), button.getBounds());
    // extent 260 x 295, plus the left (160) and top (10) margins again
    assertEquals(new Dimension(420, 305), p.getPreferredSize());
  }
}

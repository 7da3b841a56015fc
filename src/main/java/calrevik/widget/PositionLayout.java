/*
 * Places components at absolute points: addLayoutComponent keeps each component's
 * PositionConstraints in a table, getBounds turns them into a rectangle, and both
 * preferredLayoutSize and layoutContainer use that rectangle, the latter shifting it by the
 * parent's insets. A component added without PositionConstraints sits at 0,0 with its preferred
 * size.
 */
package calrevik.widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Places each component at the point its PositionConstraints names.
 * A layout made with a size reports that size; one made without reports
 * the extent of its components, with the left and top margins repeated
 * on the right and at the bottom.
 */
public class PositionLayout implements LayoutManager2 {
  private int width = -1;
  private int height = -1;
  /**
   * Maps each component to its constraints; entries leave only through removeLayoutComponent.
   */
  private Hashtable constraints = new Hashtable();

  public PositionLayout() {
  }

  public PositionLayout(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void addLayoutComponent(Component comp, Object cons) {
    if (cons instanceof PositionConstraints) {
      constraints.put(comp, cons);
    }
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
  }

  /** The bounds of a component in its parent, insets left aside. */
  protected Rectangle getBounds(Component comp) {
    PositionConstraints pc = (PositionConstraints) constraints.get(comp);
    if (pc == null) {
      pc = new PositionConstraints(0, 0);
    }
    Dimension pref = comp.getPreferredSize();
    // A width or height of 0 or less falls back to the preferred one whatever the align code says,
    // since only the CENTER bit is tested below.
    int w = pc.width > 0 ? pc.width : pref.width;
    int h = pc.height > 0 ? pc.height : pref.height;
    // With the CENTER bit set, x is the middle: x 100 and width 40 give a left edge of 80. TOP is
    // not tested, so y is always the top edge.
    int x = (pc.align & PositionConstraints.CENTER) != 0 ? pc.x - w / 2 : pc.x;
    return new Rectangle(x, pc.y, w, h);
  }

  public Dimension preferredLayoutSize(Container parent) {
    Insets in = parent.getInsets();
    if (width > 0 && height > 0) {
      return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
    }
    int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
    int n = parent.getComponentCount();
    for (int i = 0; i < n; i++) {
      Rectangle r = getBounds(parent.getComponent(i));
      left = Math.min(left, r.x);
      top = Math.min(top, r.y);
      right = Math.max(right, r.x + r.width);
      bottom = Math.max(bottom, r.y + r.height);
    }
    // With no components left and top would stay at Integer.MAX_VALUE and overflow the sum below.
    if (n == 0) {
      left = top = 0;
    }
    // The smallest left and top offsets are added again as right and bottom margins: components
    // spanning x 10 to 90 and y 5 to 45 give 100 by 50 plus insets. Negative offsets add no
    // margin.
    return new Dimension(right + Math.max(left, 0) + in.left + in.right,
                         bottom + Math.max(top, 0) + in.top + in.bottom);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  public Dimension maximumLayoutSize(Container parent) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container parent) {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container parent) {
    return 0.5f;
  }

  /**
   * Nothing is cached; every size and bound is recomputed from the table on each call.
   */
  public void invalidateLayout(Container parent) {
  }

  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    int n = parent.getComponentCount();
    for (int i = 0; i < n; i++) {
      Component comp = parent.getComponent(i);
      Rectangle r = getBounds(comp);
      comp.setBounds(r.x + in.left, r.y + in.top, r.width, r.height);
    }
  }
}

package calrevik.widget;

/**
 * Where a component goes in a PositionLayout: a point, an optional size
 * (the preferred size when not given) and an alignment code telling what
 * the point names. The code is a sum of the flags below; the callers pass
 * 5 (CENTER + TOP) for labels and 101 (CENTER + FIXED) for a button.
 */
public class PositionConstraints {
  /** x names the left edge of the component. */
  public static final int LEFT = 0;
  /** x names the horizontal centre of the component. */
  public static final int CENTER = 1;
  /** y names the top edge of the component. */
  public static final int TOP = 4;
  /** the given width and height are used, not the preferred size. */
  public static final int FIXED = 100;

  public int x;
  public int y;
  public int width;
  public int height;
  public int align;

  public PositionConstraints(int x, int y) {
    this(x, y, -1, -1, LEFT + TOP);
  }

  public PositionConstraints(int x, int y, int align) {
    this(x, y, -1, -1, align);
  }

  public PositionConstraints(int x, int y, int width, int height) {
    this(x, y, width, height, LEFT + TOP + FIXED);
  }

  public PositionConstraints(int x, int y, int width, int height, int align) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.align = align;
  }
}

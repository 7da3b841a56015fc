package calrevik.widget;

/**
 * Left edge, top edge, width and height of a component in an XYLayout;
 * a width or height of 0 or less means the preferred one.
 */
public class XYConstraints extends PositionConstraints {
  public XYConstraints(int x, int y, int width, int height) {
    super(x, y, width, height);
  }
}

package calrevik.widget;

/**
 * Absolute layout of the given size: each component goes to the
 * rectangle its XYConstraints names.
 */
public class XYLayout extends PositionLayout {
  public XYLayout(int width, int height) {
    super(width, height);
  }
}

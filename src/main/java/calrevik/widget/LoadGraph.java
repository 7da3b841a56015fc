package calrevik.widget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.image.ImageObserver;

/**
 * A container that shows an image (the logo of the status window and of
 * the about dialogs) behind its components. Made with a size, it draws the
 * image to that size and asks for it; otherwise it asks for the size of
 * the image, once known.
 */
public class LoadGraph extends Panel {
  private Image image;
  private int width = -1;
  private int height = -1;

  public LoadGraph() {
    super();
  }

  public LoadGraph(LayoutManager layout, Image img, int width, int height) {
    super(layout);
    this.width = width;
    this.height = height;
    setImage(img);
  }

  public void setImage(Image img) {
    image = img;
    if (img != null) {
      prepareImage(img, this);
    }
    invalidate();
    repaint();
  }

  public Dimension getPreferredSize() {
    if (width > 0 && height > 0) {
      return new Dimension(width, height);
    }
    if (image != null) {
      int w = image.getWidth(this);
      int h = image.getHeight(this);
      if (w > 0 && h > 0) {
        return new Dimension(w, h);
      }
    }
    return super.getPreferredSize();
  }

  public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
    if ((flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0 && getParent() != null) {
      invalidate();
      getParent().validate();
    }
    return super.imageUpdate(img, flags, x, y, w, h);
  }

  public void paint(Graphics g) {
    if (image != null) {
      if (width > 0 && height > 0) {
        g.drawImage(image, 0, 0, width, height, this);
      } else {
        g.drawImage(image, 0, 0, this);
      }
    }
    super.paint(g);
  }
}

package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * This class represents "renderer" of highlighted ticks and other
 * transparent, color highlighting mechanisms which overlay themselves
 * upon an image canvas.  It provides an easy way to draw ticks
 * upon an image canvas no matter what the orientation of the canvas.
 *
 * This implementation is exactly the same as a renderer that renders
 * things using WCS alignment or IMAGE COORDINATE alignment.  It simply
 * identifies the correct indicies of information within the data entry
 * for rendering.  It's up to a subclass of this type to correctly
 * deal with them.
 **/

public class OverlayRenderer {

  /**
   * Constants representing which indicies to use
   * during rendering.
   **/

  public static final int NONE = -1;
  /**
   * NONE is -1, the value MirageOverlayRenderer treats as an unset field index.
   */
  public static final int WCS = 0;
  public static final int IMAGE_COORDINATES = 1;

  /**********************************************************************
  * Independent Methods
  **********************************************************************/

  /**
   * Inheritors need to return the correct OverlayImage based upon
   * their requirements.
   **/

  public BufferedImage getOverlayImage(Rectangle viewportWRTCanvas,
				       AffineTransform xform) {
    // Callers get null from this base class. A subclass must return a real image.
    return null;
  }

  /**
   * Revision string.
   **/

  public static String revision() {
    return "$Revision: 1.3 $";
  }

 /**********************************************************************
  * Instance Methods
  **********************************************************************/

  public int getAlignment() {
    return _alignment;
  }

  public void setAlignment(int align) {
    _alignment = align;
  }

  /**
   * Default alignment is WCS.
   */
  protected int _alignment = WCS;

  /**
   * Accessors and getters for index instance variables.
   **/

  public int getXFieldIndex() {
    return _xFieldIndex;
  }

  public void setXFieldIndex(int xField) {
    _xFieldIndex = xField;
  }

  /**
   * Field indices start at 0, not NONE, so they count as set until a setter gives -1.
   */
  protected int _xFieldIndex;

  public int getYFieldIndex() {
    return _yFieldIndex;
  }

  public void setYFieldIndex(int yField) {
    _yFieldIndex = yField;
  }

  protected int _yFieldIndex;

  public int getRAFieldIndex() {
    return _raFieldIndex;
  }

  public void setRAFieldIndex(int raField) {
    _raFieldIndex = raField;
  }

  protected int _raFieldIndex;

  public int getDecFieldIndex() {
    return _decFieldIndex;
  }

  public void setDecFieldIndex(int decField) {
    _decFieldIndex = decField;
  }

  protected int _decFieldIndex;

  /**
   * Canvas component that this renderer is for.
   **/

  public ImageDisplayPanel getPanel() {
    return _panel;
  }

  public void setPanel(ImageDisplayPanel panel) {
    _panel = panel;
  }

  /**
   * Stays null until setPanel is called. MirageOverlayRenderer reads it on every render.
   */
  protected ImageDisplayPanel _panel;
}

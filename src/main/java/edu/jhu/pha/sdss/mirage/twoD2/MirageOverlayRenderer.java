package edu.jhu.pha.sdss.mirage.twoD2;

import edu.jhu.pha.sdss.fits.FITSImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;

import jsky.coords.WCSTransform;

import mirage.MirageData;

/**
 * Mirage extension of the overlay renderer.  It is responsible for
 * drawing colored and highlighted items over the canvas.  If 
 * highlighting is turned on, it draws the selected entries either
 * in their own colors or in a single monochrome color.  If
 * highlighting is turned off, it draws nothing.
 *
 * Selection information is stored in the panel enclosing this
 * renderer, so this renderer needs access to that panel to
 * retrieve it.
 * 
 **/

public class MirageOverlayRenderer extends OverlayRenderer {

  /**
   * Highlight statuses.  ON means the panel is painting highlights,
   * while OFF means that it doesn't paint highlights.
   **/

  public static final int ON = 0;
  /**
   * Status and mode share the values 0 and 1, so only the setter used tells them apart.
   */
  public static final int OFF = 1;

  public static final int COLOR = 0;
  public static final int MONOCHROME = 1;

 /**********************************************************************
  * CONSTRUCTORS
  **********************************************************************/

  public MirageOverlayRenderer(MirageData.Dataset dataset) {
    super();
    _dataset = dataset;
  }

  /**
   * Returns all of the entries currently selected for highlighting.
   **/

  protected Vector getSelectedEntries() {
    // Needs setPanel to have been given a MirageImageDisplayPanel before any rendering.
    return ((MirageImageDisplayPanel)getPanel()).getSelected();
  }

 /**********************************************************************
  * Overrideable super methods
  **********************************************************************/

  /**
   * Returns an overlay image.  The previous overlay image is reused
   * if it is large enough, otherwise a new one is created.  If
   * highlighting is on, the selected entries are drawn into it.
   **/

  public BufferedImage getOverlayImage(Rectangle viewportWRTCanvas,
				       AffineTransform xform) {
    // Gather some inital useful tidbits of information.
    
    int xOffset = (int) viewportWRTCanvas.getX();
    int yOffset = (int) viewportWRTCanvas.getY();

    int width = (int) viewportWRTCanvas.getWidth();
    int height = (int) viewportWRTCanvas.getHeight();

    // These are source image pixels. Entries are bounds-checked against them before scaling.
    int sourceWidth = getPanel().getSourceImage().getWidth();
    int sourceHeight = getPanel().getSourceImage().getHeight();

    double scaleX = xform.getScaleX();
    double scaleY = xform.getScaleY();

    // Instantiate an image buffer.
    
    BufferedImage overlay = _overlayImage;
    Graphics2D og = null;

    // Clear the old overlay image, or create a new one

    if ((overlay != null) && 
	(overlay.getWidth() >= width) && 
	(overlay.getHeight() >= height)) {
      // The cached buffer only grows. A larger one is reused whole and cleared to transparent
      // pixels so stale highlights disappear.
      og = (Graphics2D) overlay.getGraphics(); 
      og.setBackground(new Color(0, 0, 0, 0));
      og.clearRect(0, 0, overlay.getWidth(), overlay.getHeight());
    } else {
      // A new ARGB image starts fully transparent, so it needs no clearing.
      overlay = new BufferedImage(width, height, 
				  BufferedImage.TYPE_INT_ARGB);		  
      og = (Graphics2D) overlay.getGraphics();
    }
    
    // Don't paint anything unless a highlight command
    // has been issued.

    if (getHighlightStatus() == ON) {

      // Indicies which contain different relevant parts of data.
      
      int raIndex = getRAFieldIndex();
      int decIndex = getDecFieldIndex();
      int xIndex = getXFieldIndex();
      int yIndex = getYFieldIndex();

      // Depending on the image alignment, draw using either WCS highlighting
      // or image coordinate highlighting.

      if ((_alignment == WCS) &&
	  (getPanel().getSourceImage() instanceof FITSImage) &&
	  (raIndex != -1) &&
	  (decIndex != -1)) {

	// WCS alignment needs a FITS source and both RA and Dec indices set. If any is missing,
	// nothing is drawn.
	renderWCS(og, raIndex, decIndex, sourceWidth, sourceHeight, 
		  xOffset, yOffset, scaleX, scaleY);

      } else if ((_alignment == IMAGE_COORDINATES) &&
		 (xIndex != -1) &&
		 (yIndex != -1)) {

	// Image-coordinate alignment needs both x and y indices set.
	renderImageCoords(og, xIndex, yIndex, sourceWidth, sourceHeight,
			  xOffset, yOffset, scaleX, scaleY);
      }
    }
    
    // The cached image may be larger than the viewport.
    return (_overlayImage = overlay);
  }

  /**
   * Renders using image coordinates.
   **/

  protected void renderImageCoords(Graphics2D g,
				   int xIndex,
				   int yIndex,
				   int sourceWidth,
				   int sourceHeight,
				   int xOffset, 
				   int yOffset, 
				   double scaleX, 
				   double scaleY) {
    
    // Get all data to be printed

    Vector selected = getSelectedEntries(); 

    // Set the monochrome color

    g.setColor(getMonochromeColor());
    
    int size = getHighlightSize();
    int halfSize = size / 2;

    Iterator i = selected.iterator();    
    while(i.hasNext()) {
      MirageData.Entry entry = (MirageData.Entry) i.next();
	  
      int x = (int) entry.x[xIndex];
      // Coordinates are truncated to int. The strict > 0 test skips entries on column or row 0.
      int y = (int) entry.x[yIndex];

      if ((x > 0) &&
  	  (x < sourceWidth) && 
  	  (y > 0) && 
  	  (y < sourceHeight)) {
	    
  	x = (int) (x * scaleX);
  	y = (int) (y * scaleY);
	    
  	if (scaleY < 0) {
  	  // This handles a vertically flipped display. With scaleY -2 and sourceHeight 300, y 40
  	  // becomes -80 and then -80 + 600 = 520.
  	  y = (int) (y - (sourceHeight * scaleY));
	}
	    
  	if (_highlightMode == COLOR) {
  	  // In COLOR mode each entry takes its colour from colorQueue by tag. In MONOCHROME the
  	  // monochrome colour set above stays.
  	  g.setColor((Color) _dataset.colorQueue.get(entry.tag));
	}
	    
  	// draw the oval

  	g.drawOval(x - xOffset - halfSize,
  		   y - yOffset - halfSize,
  		   size, size);
      }
    }      
  }

  /**
   * Renders using WCS highlighting.
   **/

  protected void renderWCS(Graphics2D g, 
			   int raIndex, 
			   int decIndex, 
			   int sourceWidth, 
			   int sourceHeight, 
			   int xOffset, 
			   int yOffset, 
			   double scaleX, 
			   double scaleY) {
    // Get useful data.
    
    WCSTransform wcsTransform = getPanel().getWCSTransform();
    Vector selected = getSelectedEntries(); 

    // Set the monochrome color

    g.setColor(getMonochromeColor());
    
    int size = getHighlightSize();
    int halfSize = size / 2;

    Iterator i = selected.iterator();    
    while(i.hasNext()) {
      MirageData.Entry entry = (MirageData.Entry) i.next();
      // An entry that throws, such as one off the projected hemisphere, is skipped and the rest
      // are still drawn.
      try {
	
	Point2D.Double p = 
	  new Point2D.Double(entry.x[raIndex], entry.x[decIndex]);
	
	// The conversion works in place, so p now holds image pixels.
	wcsTransform.worldToImageCoords(p, false);
	
	int x = (int) p.getX();
	int y = (int) p.getY();
	
	if ((x > 0) && 
	    (x < sourceWidth) && 
	    (y > 0) && 
	    (y < sourceHeight)) {
	  
	  // With size 10, halfSize is 5. The oval is centred on the point after the viewport offset
	  // moves it to the overlay origin.
	  x = (int) (x * scaleX);
	  y = (int) (y * scaleY);
	  
	  if (scaleY < 0) {
	    y = (int) (y - (sourceHeight * scaleY));
	  }

	  if (_highlightMode == COLOR) {
	    g.setColor((Color) _dataset.colorQueue.get(entry.tag));
	  }
	  
	  // draw the oval

	  g.drawOval(x - xOffset - halfSize,
		     y - yOffset - halfSize,
		     size, size);
	}
      } catch (RuntimeException e) {
      } // end of try-catch
    }
  }
  
  public static String revision() {
    return "$Revision: 1.6 $";
  }  

 /**********************************************************************
  * Data Members and Accessors
  **********************************************************************/

  /**
   * The status of the overlay image.  This is an ON/OFF flag;
   * if it's ON, it draws the highlights into the overlay image.
   * if it is OFF, it returns a cleared overlay image.
   **/

  public int getHighlightStatus() {
    return _highlightStatus;
  }

  public void setHighlightStatus(int naStatus) {
    _highlightStatus = naStatus;
  }

  /**
   * Defaults are highlighting ON, COLOR mode, size 10 and yellow.
   */
  protected int _highlightStatus = ON;

  /**
   * The mode of highlighting.  This is MONOCHROME or COLOR.
   **/

  public int getHighlightMode() {
    return _highlightMode;
  }

  public void setHighlightMode(int naMode) {
    _highlightMode = naMode;
  }

  protected int _highlightMode = COLOR;

  /**
   * What's the size of the oval?
   **/

  public int getHighlightSize() {
    return _highlightSize;
  }

  public void setHighlightSize(int naSize) {
    _highlightSize = naSize;
  }    

  protected int _highlightSize = 10;

  /**
   * The color used for monochrome highlighting.
   **/

  public Color getMonochromeColor() {
    return _monochromeColor;
  }

  public void setMonochromeColor(Color color) {
    _monochromeColor = color;
  }

  protected Color _monochromeColor = Color.YELLOW;

 /**********************************************************************
  * Data
  **********************************************************************/

  protected MirageData.Dataset _dataset;

  protected BufferedImage _overlayImage;
}

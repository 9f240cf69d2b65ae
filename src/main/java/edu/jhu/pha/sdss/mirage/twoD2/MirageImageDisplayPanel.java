package edu.jhu.pha.sdss.mirage.twoD2;

import edu.jhu.pha.sdss.fits.FITSImage;

import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jsky.coords.WCSTransform;

import mirage.MirageData;
import mirage.MirageGraphics;

/**
 * Mirage extension of the image display panel.  This class acts as
 * a controller for the display/annotation/interaction capabilities
 * provided by the ImageDisplayPanel class.  It is coupled with a
 * Mirage dataset.
 * It is also responsible for keeping all active Mirage image display
 * panels centered on the same point.
 */

public class MirageImageDisplayPanel extends ImageDisplayPanel 
       implements MirageGraphics.ActivePanel, ChangeListener {   

  /**
   * Constructor.  Sets up all data and graphical actions
   **/

  public MirageImageDisplayPanel(MirageGraphics.CanvasToolBar listener, MirageData.Dataset dset,
				 int width, int height) {
    // The overlay renderer and the actions are built on the same dataset that is stored in
    // _dataset below.
    super(new MirageImageDisplayToolBarAdapter(listener),
	  new MirageImageDisplayCanvas(),
	  new MirageOverlayRenderer(dset),
	  new MirageImageDisplayActions(dset));

    _dataset = dset;
    addPropertyChangeListener(listener);
    // Every new panel joins the shared centering list at once. In this class only
    // setVisible(false) takes it out again.
    MIRAGE_IMAGE_DISPLAY_PANELS.add(this);
    // The panel listens to its own viewport. stateChanged ignores events whose source is not this
    // viewport.
    getViewport().addChangeListener(this);
  } 
  
  ////////////////////////////////////////////////////////////////////////////
  //
  // ViewPort-Based Event Eavesdropping
  // 
  // This panel listens for changes to its viewport to smoothly transfer
  // center changes to other panels.
  //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * The Dataset this panel is coupled with.  
   */

  public MirageData.Dataset getDataset() {
    return _dataset;
  }

  /**
   * ChangeListener interface method.  This method is called when the
   * viewport of the panel's scrollPane is moved (scrolled).  This
   * method then computes the new center, which is the pseudo-center of
   * the panel's viewport, and tells all other panels to recompute their
   * view's based around this new center, and thus re-set their 
   * viewports.
   **/

  public void stateChanged(ChangeEvent e) {
    WCSTransform xform = getWCSTransform();
    
    // Only a FITS image with a WCS transform can be turned into sky coordinates. Any other panel
    // never moves its neighbours.
    if ((getSourceImage() instanceof FITSImage) && 
	(xform != null) && 
	(e.getSource() == getViewport())) {
      Rectangle visibleRect = ((JComponent) getImageCanvas()).getVisibleRect();
      
      // This is the middle of the visible part of the canvas. A visible rect at (100, 40) sized
      // 400x300 gives (300, 190).
      Point2D.Double center = 
	new Point2D.Double(visibleRect.getX() + (visibleRect.getWidth() / 2.0), 
			   visibleRect.getY() + (visibleRect.getHeight() / 2.0));

      // The display transform (zoom, flip) is undone in place, so the point is in source image
      // pixels before the WCS conversion.
      _transformManager.getInverseTransform().transform(center, center);
	
      try {
	// The conversion works in place, so center.x and center.y now hold RA and Dec. If it throws,
	// no other panel is moved.
	xform.imageToWorldCoords(center, false);    
	// This panel is passed as the sender so it is not re-centred on itself. Its scale exponent is
	// applied to the other panels.
	centerAllPanels(center.x, center.y, 
			_transformManager.getScaleExponent(), 
			this);
      } catch (Exception ex) {}
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // WCS-Based Implementations of ImageDisplayPanel Methods
  //
  // The run-time type of the source image of a MirageImageDisplayPanel
  // is a FITS image, which means it contains a WCSTransform object.
  // The core graphics portions of Mirage, however, don't know what that is,
  // so some additional methods are defined here.
  //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Checks to see if the panel's image contains the given WCS.
   **/

  public boolean containsWCS(double ra, double dec) {
    BufferedImage sourceImage = getSourceImage();
    WCSTransform xform = getWCSTransform();

    boolean result = false;

    if ((sourceImage instanceof FITSImage) && (xform != null)) {
      try {
	Point2D.Double p = new Point2D.Double(ra, dec);
	xform.worldToImageCoords(p, false);	
	// dims[1] bounds x and dims[0] bounds y. A point counts as inside from 0 inclusive up to the
	// axis length exclusive.
	int[] dims = ((FITSImage) sourceImage).getImageHDU().getAxes();

	result = 
	  (p.x >= 0) && 
	  (p.y >= 0) &&
	  (p.x < dims[1]) && 
	  (p.y < dims[0]);
      } catch (Exception e) {
	//If the WCS can't be transformed to image coords, the
	//point can't be in the image.  Thus the return result
	//will be false.
	result = false;
      }
    }

    return result;
  }

  /**
   * Centers the panel on the given ra/dec pair, if the panel's coordinates
   * contain that pair.
   **/

  public void centerOnWCS(double ra, double dec) {
    BufferedImage sourceImage = getSourceImage();
    WCSTransform xform = getWCSTransform();
    
    if ((sourceImage instanceof FITSImage) && (xform != null)) {
      Point2D.Double p = new Point2D.Double(ra, dec);
      try {
	// The same inside-the-image test is repeated, so a call for a point outside the image, or one
	// that fails to convert, does nothing.
	int[] dims = ((FITSImage) sourceImage).getImageHDU().getAxes();
	xform.worldToImageCoords(p, false);
	
	if ((p.x >= 0) && 
	    (p.y >= 0) && 
	    (p.x < dims[1]) && 
	    (p.y < dims[0])) {
	  
	  // p is in image pixels here, not RA/Dec.
	  centerOnPoint(p);
	}
      } catch (Exception e) {}
    }
  }

  /**
   * Overridden "superclass" method.
   * When set to false, the panel removes itself from the list
   * of panels to be adjusted in centerAllPanels().
   **/

  public void setVisible(boolean aFlag) {
    super.setVisible(aFlag);
    
    if (aFlag == false) {
      MIRAGE_IMAGE_DISPLAY_PANELS.remove(this);
    } else {
      // The contains check stops repeated show calls from listing a panel twice. A duplicate would
      // be centred twice and get its viewport listener added twice in centerAllPanels.
      if (!MIRAGE_IMAGE_DISPLAY_PANELS.contains(this)) {
	MIRAGE_IMAGE_DISPLAY_PANELS.add(this);
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Selected Property:  getter, setter, accessor for property name
  //
  ////////////////////////////////////////////////////////////////////////////

  public static final String SELECTED_ENTRIES_PROPERTY = "Selected";

  // --- Getters/setters for SELECTED_ENTRIES_PROPERTY change
  public Vector getSelected() {
    return _selectedEntries;
  } 

  /**
   * Listeners get the old and new vectors. clearSelected and the highlight methods change the
   * selection without firing this event.
   */
  public void setSelected(Vector selectedEntries) {
    Object oldValue = _selectedEntries;
    _selectedEntries = selectedEntries;
    firePropertyChange(SELECTED_ENTRIES_PROPERTY, 
		       oldValue, 
		       _selectedEntries);
  }

  public void clearSelected() {
    _selectedEntries = EMPTY_VECTOR;
    repaint();
  }
  
  ////////////////////////////////////////////////////////////////////////////
  //
  // Misc methods
  // 
  ////////////////////////////////////////////////////////////////////////////

  /** Call-out for drop target */

  public void transferDropTarget(DropTarget dropTarget) {
    setDropTarget(dropTarget);
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Implemented MirageGraphics.ActivePanel Interface Methods
  //
  // This interface exists so that the manager class of an ImageDisplayPanel
  // can act appropriately if an event occurs involving that panel.  It
  // manages communication between the dataMirror and the ImageDisplayPanel.
  //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Gives a specific entry to the MirageImageDisplayPanel.
   * It's up to the panel to figure out what to do to the entry;
   * in the case of colorDataEntry(), the panel only switches its
   * highlighting on and into color mode.
   **/

  public void colorDataEntry(Vector entry) {
    ((MirageOverlayRenderer)getOverlayRenderer()).setHighlightStatus(MirageOverlayRenderer.ON);
    ((MirageOverlayRenderer)getOverlayRenderer()).setHighlightMode(MirageOverlayRenderer.COLOR);
    repaint();
  }

  public void highlightDataEntry(Vector entry) {
    // The shared EMPTY_VECTOR is tested by identity and must never be modified. The first
    // highlight replaces it with a fresh copy. Later highlights append in place, including to a
    // vector handed to setSelected.
    if (_selectedEntries == EMPTY_VECTOR) {
      _selectedEntries = new Vector(entry);
    } else {
      _selectedEntries.addAll(entry);
    }
    
    ((MirageOverlayRenderer)getOverlayRenderer()).setHighlightStatus(MirageOverlayRenderer.ON);
    repaint();
  }

  public void clearColors() {
    repaint();
  }

  /**
   * Same reset as clearSelected, but this also switches highlight painting off.
   */
  public void clearHightlights() {
    _selectedEntries = EMPTY_VECTOR;
    ((MirageOverlayRenderer)getOverlayRenderer()).setHighlightStatus(MirageOverlayRenderer.OFF);
    repaint();
  }

  public void changeToMonochrome() {
    ((MirageOverlayRenderer)getOverlayRenderer()).setHighlightMode(MirageOverlayRenderer.MONOCHROME);
    repaint();
  }

  public void changeToColor() {
    ((MirageOverlayRenderer)getOverlayRenderer()).setHighlightMode(MirageOverlayRenderer.COLOR);
    repaint();
  }

  /**
   * This method does nothing, as an ImageDisplayPanel doesn't
   * care about alternating between cell arrays and overall
   * arrays.
   **/

  public void alternateVariables(int mode, int row, int col, int idxCell, int nCells) {
    return;
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Diagnostic method.
  //
  ////////////////////////////////////////////////////////////////////////////

  public static String revision() {
    return "$Revision: 1.11 $";
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Data Members
  //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Array holding all active ImageDisplayPanels in Mirage so that they can
   * all be centered at once.
   **/

  protected static final List MIRAGE_IMAGE_DISPLAY_PANELS = 
    new ArrayList();

  /**
   * Static Empty Vector.  Saves space.
   **/

  protected static final Vector EMPTY_VECTOR = new Vector();

  /**
   * The dataset this panel is displaying data from.
   **/

  protected MirageData.Dataset _dataset = null;

  /**
   * The currently selected entries in the data file.
   **/

  protected Vector _selectedEntries = EMPTY_VECTOR;

  /**********************************************************************
   * HELPER METHODS
   **********************************************************************/

  // Centers all of the currently active panels upon a given WCS point.
  
  protected static void centerAllPanels(double ra,
					double dec, 
					int scaleExponent, 
					ImageDisplayPanel sender) {

    // Make a "pass" through the list and remove their ChangeListeners
    // to avoid resonation problems.

    Iterator i = MIRAGE_IMAGE_DISPLAY_PANELS.iterator();
    
    // Every viewport listener is removed first. Otherwise scrolling another panel in centerOnWCS
    // would call stateChanged, which would call this method again for each panel.
    while(i.hasNext()) {
      MirageImageDisplayPanel panel = 
      (MirageImageDisplayPanel) i.next();

      panel.getViewport().removeChangeListener(panel);
    }

    // Center all panels on the given WCS pair.  Nothing happens if
    // the panel doesn't contain the given point.

    i = MIRAGE_IMAGE_DISPLAY_PANELS.iterator();
    
    while(i.hasNext()) {
      MirageImageDisplayPanel panel = 
      (MirageImageDisplayPanel) i.next();
      
      // The sender, panels without WCS, and panels not containing the point keep both their
      // position and their scale.
      if ((panel != sender) &&
	  (panel.getWCSTransform() != null) &&
	  (panel.containsWCS(ra, dec))) {
	
	// If the scale exponent of all of the different panels are
	// not the same, they won't be the same size.  Not a big
	// deal, but kind of dorky, so make them the same.

	if (panel._transformManager.getScaleExponent() != 
	    scaleExponent) {
	  // The scale is set before centring so the centre is computed at the new scale.
	  panel._transformManager.setScaleExponent(scaleExponent);
	}
	
	panel.centerOnWCS(ra, dec);
      }
    }

    // Re-set all of the ChangeListeners previously removed.

    i = MIRAGE_IMAGE_DISPLAY_PANELS.iterator();
    
    // The listeners go back on every listed panel, the sender included.
    while(i.hasNext()) {
      MirageImageDisplayPanel panel = 
	(MirageImageDisplayPanel) i.next();
      
      panel.getViewport().addChangeListener(panel);
    }
  }
}

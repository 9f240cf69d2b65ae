package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.Vector;

import jsky.coords.WCSTransform;

import mirage.MirageData;

/**
    Handles mouse events on the canvas: zooming on clicks and selecting
    dataset entries inside a dragged rectangle.
*/
public class MirageImageDisplayMouseHandler 
    extends ImageDisplayMouseHandler {
    
    /** Constructor */
    public MirageImageDisplayMouseHandler(
                MirageImageDisplayPanel panel, MirageImageDisplayCanvas canvas){
        super(panel, canvas);
    }

    //////////////
    // public methods
    //////////////


    /** Handle mouse press events.  Remembers where a selection starts. */
    public void mousePressed(MouseEvent e) {

        //tool 0 is the picker
        if(getPanel().getUnmodifiedTool() == 0) {
	    // This is the anchor corner of the drag rectangle, recorded only with the picker tool. If
	    // it is still null, getRegion returns null and the selection comes out empty.
	    _mark = e.getPoint();
	}
    }

    /** Handle mouse click events.  For tools which require mouse clicks. */
    public void mouseClicked(MouseEvent e) {
        Point p = e.getPoint();
        // The click point is converted in place from canvas space to image space before zooming.
        getPanel()._transformManager.getInverseTransform().transform(p, p);
        
        switch(getPanel().getTool()) {

        // zoomToPoint takes 0 to zoom in and 1 to zoom out.
        case 1: //zoom in
            getPanel().zoomToPoint(p, 0);
            break;
                    
        case 2: //zoom out
            getPanel().zoomToPoint(p, 1);

            break;   
                
        default:
            break;
        }
    }


    /** return of MirageDataEntry's whose x/ra,y/dec's  are in the 
	rectangle. 
	@param region: rectangle describing area IN THE IMAGE
    */
    protected Vector  getEntriesInRegion(Rectangle region) {
        //restrict this to regions bounded by RA and Dec or X and Y
	Vector result = new Vector();
	OverlayRenderer renderer = _panel.getOverlayRenderer();
	int raIndex = renderer.getRAFieldIndex();
	int decIndex = renderer.getDecFieldIndex(); 
	int xIndex = renderer.getXFieldIndex(); 
	int yIndex = renderer.getYFieldIndex();
	
	boolean wcs = renderer.getAlignment() == OverlayRenderer.WCS
	    && raIndex != -1 && decIndex != -1;
	boolean xy = 
	    renderer.getAlignment() == 
	    OverlayRenderer.IMAGE_COORDINATES && xIndex != -1 && yIndex != -1;
	
		
	WCSTransform wcsTransform = _panel.getWCSTransform();
	//restrict selection to region if it exists
	if(region != null)  {
	  // Adding .5 moves the corners to pixel centers. Example: x 10, width 5 gives 10.5 and 15.5.
	  double[] r1 =  {region.getX() + .5, region.getY() + .5};
	    double[] r2 = 
		{region.getX() + .5  + region.getWidth(), 
		 region.getY() + .5 + region.getHeight()};
           //convert OUT to IN space
           getPanel().getInverseTransform().transform(r1, 0, r1, 0, 1);
           getPanel().getInverseTransform().transform(r2, 0, r2, 0, 1);
           // The inverse transform may flip axes, so the corners are re-sorted into a true minimum
           // corner and maximum corner.
           double minX = Math.min(r1[0], r2[0]);
           double maxX  = Math.max(r1[0], r2[0]);
           double minY = Math.min(r1[1], r2[1]);
           double maxY = Math.max(r1[1], r2[1]);
           r1[0] = minX;
           r1[1] = minY;
           r2[0] = maxX;
           r2[1] = maxY;
	    
	    //case of RA and Dec displayed
	    if(wcs) {
		for(Iterator i = 
			((MirageImageDisplayPanel)_panel).getDataset().entryVec.iterator();
		    i.hasNext(); ) {
		    MirageData.Entry entry = (MirageData.Entry) i.next();
		    // An entry whose conversion throws is left out and the scan goes on.
		    try {
			Point2D.Double p =
			    new Point2D.Double(entry.x[raIndex], 
					       entry.x[decIndex]);
			// The converted image coordinates are read back from p.
			wcsTransform.worldToImageCoords(p, false);
			double x = p.getX();
			double y = p.getY();

			// The bounds are strict, so points exactly on the edge are excluded and a zero-size
			// region selects nothing.
			if(x > r1[0] && x < r2[0] && y > r1[1] && y < r2[1])
			    result.add(entry);
		    }
		    catch (RuntimeException e) {
			//don't do anything - something is wrong and this entry
			// is not selected
		    }
		}
	    }
		    
	    //case of X and Y displayed
	    
	    else if (xy) {
		for(Iterator i = 
			((MirageImageDisplayPanel)_panel).getDataset().entryVec.iterator();
		    i.hasNext(); ) {
		    MirageData.Entry entry = (MirageData.Entry) i.next();
		    double x = entry.x[xIndex];
		    double y = entry.x[yIndex];
	    
		    if(x > r1[0] && x < r2[0] && y > r1[1] && y < r2[1])
			result.add(entry);
		}
	    }
        }
        // Returns an empty Vector when there is no region or neither alignment has both its fields
        // chosen.
        return result;
    }

    /** return a rectangle constructed from points (IMAGE PIXEL SPACE)
    */
    protected Rectangle getRegion(Point p1, Point p2) {
	
	Rectangle result = null;
	// Returns null when either point is missing.
	if(p1 != null && p2 != null)
	    result =
		new Rectangle(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
			      Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y));
	return result;
    }
    
    /** Handle mouse release events */
    public void mouseReleased(MouseEvent e) {
	// On release the box is removed and the selection is recomputed from the final pointer
	// position.
	if(getPanel().getUnmodifiedTool() == 0) {
	    //turn off the selection box
	    ((MirageImageDisplayCanvas) _canvas)._selectionBox = null;

	    //set the selected vector to contain all points chosen
	    //in the region outlined by unclicking
	    ((MirageImageDisplayPanel) _panel).setSelected(getEntriesInRegion(
            getRegion(_mark, e.getPoint())));

	    //have the panel highlight the selected entries
	    ((MirageImageDisplayPanel) _panel).highlightDataEntry((
                (MirageImageDisplayPanel) _panel).getSelected());
            
	}
	
    }


    /** Handle mouse motion events */
    public void mouseDragged(MouseEvent e) {
        // A 1x1 rectangle at the pointer makes the canvas scroll when a drag goes past the visible
        // edge.
        Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);

        _canvas.scrollRectToVisible(r);

	// The selection and highlight are recomputed on every drag event, so they track the box as it
	// grows.
	if(getPanel().getUnmodifiedTool() == 0) {
	    // set the selection box in the canvas
	    ((MirageImageDisplayCanvas) _canvas)._selectionBox 
                = getRegion(_mark, e.getPoint());
            	    //set the selected vector to contain all points chosen
	    //in the region outlined so far
	    ((MirageImageDisplayPanel) _panel).setSelected(getEntriesInRegion(
            getRegion(_mark, e.getPoint())));

	    //have the panel highlight the selected entries
	    ((MirageImageDisplayPanel) _panel).highlightDataEntry((
                (MirageImageDisplayPanel) _panel).getSelected());

	    
	}
    }
    
    /** Records CVS revision # 
	@return String value for CVS revision #
    */
    public static String revision() {
	return "$Revision: 1.5 $";
    }


    
    
    ///////////////////
    // protected members
    ///////////////////
    
    /** The point where the mouse was pressed with the picker tool
    */

    protected Point _mark = null;
    
}//end class

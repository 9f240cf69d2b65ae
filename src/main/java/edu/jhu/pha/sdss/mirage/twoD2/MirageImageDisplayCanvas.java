package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** Image canvas that also draws the overlay image and the selection box.
*/
class MirageImageDisplayCanvas extends ImageDisplayCanvas {

    /**
     * Set by the mouse handler and read by paint. Null means no box is drawn.
     */
    protected Rectangle _selectionBox = null;
    /** Constructor */
    public MirageImageDisplayCanvas() {
    }


    /** Constructor */
    public MirageImageDisplayCanvas(MirageImageDisplayPanel panel) {
	super(panel);
    }

   /**Sets the panel this is embedded in and installs the mouse handler */
    public void setPanel(ImageDisplayPanel panel) {
        _panel = panel;
	// Removing the previous handler first means calling setPanel again does not leave two handlers
	// reacting to each event.
	if(_handler != null) {
	    removeMouseMotionListener(_handler);
	    removeMouseListener(_handler);
	}
	// The panel must be a MirageImageDisplayPanel, or this cast throws.
	_handler = 
	    new MirageImageDisplayMouseHandler((MirageImageDisplayPanel)getPanel(),
				      this);
	addMouseMotionListener(_handler);
	addMouseListener(_handler);
    }
    /** Implements the JComponent paint method */
    public void paint(Graphics g) {
        Graphics2D g2D = (Graphics2D) g;
        revalidate();    //restore or maintain size of panel
        BufferedImage image = getPanel().getDisplayImage();
        // With no display image, nothing is painted, not even the overlay or the selection box.
        if(image != null) {
	    
            // Drawing order is image, then overlay, then box, so the box stays on top of both.
            g2D.drawRenderedImage(image, getPanel().getTransform());
            BufferedImage overlay = getPanel().getOverlayImage();
            if(overlay != null) {
                // The overlay is placed at the viewport origin expressed in canvas coordinates.
                Point pos = getPanel().getViewportOriginWRTCanvas();
                g2D.setComposite(AlphaComposite.getInstance
                    (AlphaComposite.SRC_OVER));
                g2D.drawImage(overlay,IDENTITY_TRANSFORM_OP,pos.x, pos.y);
            }
	    //draw the selection box, if it exists
	    if(_selectionBox != null)  {
		g2D.setColor(Color.RED);
		g2D.drawRect(_selectionBox.x, _selectionBox.y,
			     _selectionBox.width, _selectionBox.height);
	    }
        }
    }
    
    
    
    /** Return the revision */
    public static String revision() {
        return "$Revision: 1.1 $";
    }

}

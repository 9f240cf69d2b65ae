/*
 * Paints the panel's display image through the panel's transform and lays an optional overlay
 * image over it at the viewport origin, sizing itself to the panel's predicted transformed image
 * size. Mouse input goes to an ImageDisplayMouseHandler tied to the same panel, and that handler
 * is replaced whenever setPanel is called.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * This class performs the low-level work of painting the image display panel.
 */
class ImageDisplayCanvas extends JComponent
{
    protected ImageDisplayPanel         _panel;
    protected ImageDisplayMouseHandler  _handler;

    public ImageDisplayCanvas() {
        super();

        setFocusable(true);
        setAutoscrolls(true);
    }
    
    public ImageDisplayCanvas(final ImageDisplayPanel panel) {
        this();

        setPanel(panel);
    }
    
    /**
     * Unregisters any earlier handler first, so after a panel change only one handler receives
     * events.
     */
    public void setPanel(final ImageDisplayPanel panel) {
        _panel = panel;
        
        // If we previously had a mouse handler, remove it as a listener.
        if(_handler != null) {
            removeMouseMotionListener(_handler);
            removeMouseListener(_handler);
        }
        
        _handler = new ImageDisplayMouseHandler(getPanel(), this);
        
        addMouseMotionListener(_handler);
        addMouseListener(_handler);
    }

    public void paint(final Graphics g) {
        final Graphics2D g2D = (Graphics2D) g;
        // Requests a new layout on each paint so the canvas size follows changes in the predicted
        // image size.
        revalidate();

        // Get the displayed image.
        final BufferedImage image = getPanel().getDisplayImage();
        
        if(image != null) {
            // Draw the transformed display image.
            g2D.drawRenderedImage(image, getPanel().getTransform());

            // Overlay the overlay image, if available.
            final BufferedImage overlay = getPanel().getOverlayImage();
            if(overlay != null) {
                final Point pos = getPanel().getViewportOriginWRTCanvas();
                // SRC_OVER lets transparent parts of the overlay show the image beneath.
                g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                g2D.drawImage(overlay, IDENTITY_TRANSFORM_OP, pos.x, pos.y);
            }
        }
    }
    
    /**
     * Minimum and maximum equal the preferred size, so layouts give the canvas exactly the
     * predicted image size.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        Dimension result = getPanel().predictTransformedDisplayImageSize();

        // A zero or negative prediction in either dimension becomes 1x1.
        if(result.getWidth() <= 0.0 || result.getHeight() <= 0.0) {
            result = new Dimension(1, 1);
        }
        
        return result;
    }
    
    public static String revision() {
        return "$Revision: 1.18 $";
    }

    protected ImageDisplayPanel getPanel() {
        return _panel;
    }
    
    protected static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform();
    protected static final AffineTransformOp IDENTITY_TRANSFORM_OP = new AffineTransformOp(
        IDENTITY_TRANSFORM, null
    );
}

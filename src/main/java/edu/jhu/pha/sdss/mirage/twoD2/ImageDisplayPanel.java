/*
 * Loads an image from a URL as the source and derives a display image from it, through a colormap
 * for FITS or by colour complement for other images. TransformManager turns a power-of-two zoom
 * exponent and the flip flag into the mapping between source and canvas pixels. Loading, colormap
 * changes, inversion and cut levels all end by rebuilding the display image or repainting. Zooming
 * and flipping re-centre the viewport through centerOnPoint. The tool bar's choice is copied into
 * both tool fields, and the key handler may then override the current tool.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import edu.jhu.pha.sdss.fits.FITSImage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jsky.coords.WCSTransform;

import nom.tam.fits.FitsException;
import nom.tam.fits.Header;

/**
 * Displays an image (FITS, or any image ImageIO reads) under the actions' menu bar, in a scroll
 * pane whose view is a MattePanel around the canvas. The display is zoomed by powers of two and
 * can be flipped vertically; the overlay renderer draws over the visible part.
 */
public class ImageDisplayPanel extends JPanel
{
    public ImageDisplayPanel(final ImageDisplayToolBar toolbar,
                             final ImageDisplayCanvas canvas,
                             final OverlayRenderer renderer,
                             final ImageDisplayActions actions) {
        super(new BorderLayout());

        _canvas = canvas;
        _renderer = renderer;
        _actions = actions;
        // The menus read the panel's state, so everything is joined before they are built.
        _canvas.setPanel(this);
        _renderer.setPanel(this);
        _actions.setPanel(this);

        _scrollPane = new JScrollPane();
        _scrollPane.setViewportView(new MattePanel(this, _canvas));
        add(_actions.createJMenuBar(), BorderLayout.NORTH);
        add(_scrollPane, BorderLayout.CENTER);

        _canvas.addKeyListener(new ImageDisplayKeyHandler(this));
        // Both fields start from the tool bar's current choice. Each later choice from the tool
        // bar resets _tool as well, discarding any override the key handler had set.
        _tool = _unmodifiedTool = toolbar.getTool();
        toolbar.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent e) {
                    // Other property names are ignored, and the new value must be an Integer or
                    // the cast throws.
                    if("Tool".equals(e.getPropertyName())) {
                        _unmodifiedTool = ((Integer) e.getNewValue()).intValue();
                        setTool(_unmodifiedTool);
                    }
                }
            });
    }

    /**
     * A stream starting with the FITS keyword SIMPLE is read as FITS, anything else by ImageIO.
     * The FITS-only actions are enabled for FITS images only.
     */
    public void loadImage(final URL url) throws IOException, FitsException {
        final BufferedInputStream in = new BufferedInputStream(url.openStream());
        final BufferedImage image;
        try {
            final byte[] magic = new byte[6];
            // A mark with six bytes of read-ahead lets reset return to the first byte, so
            // FITSImage or ImageIO reads the stream from its start.
            in.mark(magic.length);
            // A stream shorter than six bytes throws EOFException here, before either reader is
            // tried.
            new DataInputStream(in).readFully(magic);
            in.reset();
            image = (
                "SIMPLE".equals(new String(magic, "US-ASCII")) ?
                    new FITSImage(in) : ImageIO.read(in)
            );
        }
        finally {
            // The stream is closed whether reading succeeds or fails, so the readers get no access
            // to it after loadImage returns.
            in.close();
        }
        // ImageIO.read returns null when no installed reader accepts the data.
        if(image == null) {
            throw new IOException("No image could be read from " + url + ".");
        }

        _sourceImage = image;
        // Cleared on every load, so a transform from an earlier FITS image never outlives it.
        _wcsTransform = null;
        if(image instanceof FITSImage) {
            ((FITSImage) image).setScaleMethod(_scaleMethod);
            // The scale method and the slider's cut levels are carried over from the panel's state
            // to the new image; until the dialog exists, applyCutLevels changes nothing.
            applyCutLevels();

            final Header header = ((FITSImage) image).getImageHDU().getHeader();
            // hasWCS stays true only if all six keys are present; if any one is missing, no
            // transform is built.
            boolean hasWCS = true;
            for(int i = 0; i < WCS_KEYS.length; i++) {
                hasWCS = hasWCS && header.containsKey(WCS_KEYS[i]);
            }
            if(hasWCS) {
                _wcsTransform = new WCSTransform(
                    header.getDoubleValue("CRVAL1"), header.getDoubleValue("CRVAL2"),
                    header.getDoubleValue("CRPIX1"), header.getDoubleValue("CRPIX2"),
                    header.getDoubleValue("CDELT1"), header.getDoubleValue("CDELT2")
                );
            }
        }
        _actions.setFITSActionsEnabled(image instanceof FITSImage);
        updateDisplayImage();
        // Starts centred on the middle source pixel, for example (200, 150) for a 400 by 300
        // image.
        centerOnPoint(new Point2D.Double(image.getWidth() / 2.0, image.getHeight() / 2.0));
        repaint();
    }

    public BufferedImage getSourceImage() {
        return _sourceImage;
    }

    /** The source through the current colormap, inverted or not. */
    public BufferedImage getDisplayImage() {
        return _displayImage;
    }

    /** The renderer's overlay for the visible part of the canvas, or null when none is visible. */
    public BufferedImage getOverlayImage() {
        final Rectangle visible = _canvas.getVisibleRect();
        // When nothing of the canvas is visible, the renderer is not called at all.
        return visible.isEmpty() ? null : _renderer.getOverlayImage(visible, getTransform());
    }

    /** From source image pixels to canvas pixels. */
    public AffineTransform getTransform() {
        return _transformManager.getTransform();
    }

    public AffineTransform getInverseTransform() {
        return _transformManager.getInverseTransform();
    }

    public Dimension predictTransformedDisplayImageSize() {
        final BufferedImage source = getSourceImage();
        if(source == null) {
            return new Dimension(0, 0);
        }
        // Example: exponent -1 and a 101 by 75 image give 0.5 times the size, rounded up to 51 by
        // 38, so a partly covered canvas pixel still counts.
        final double scale = Math.pow(2.0, _transformManager.getScaleExponent());
        return new Dimension((int) Math.ceil(scale * source.getWidth()),
                             (int) Math.ceil(scale * source.getHeight()));
    }

    public JViewport getViewport() {
        return _scrollPane.getViewport();
    }

    public Point getViewportOriginWRTCanvas() {
        return _canvas.getVisibleRect().getLocation();
    }

    public ImageDisplayCanvas getImageCanvas() {
        return _canvas;
    }

    /** Scrolls so that the given source image pixel is in the middle of the viewport. */
    public void centerOnPoint(final Point2D p) {
        // The canvas size follows the zoom, so the scroll pane is laid out before the canvas
        // position is read.
        _canvas.invalidate();
        _scrollPane.validate();
        // Example: exponent 1 maps source (300, 200) to canvas (600, 400). With a 400 by 300
        // extent and the canvas at (0, 0) in the view, the view position becomes (400, 250).
        // Adding the canvas's x and y allows for its offset inside the MattePanel.
        final Point2D onCanvas = getTransform().transform(p, null);
        final Dimension extent = getViewport().getExtentSize();
        getViewport().setViewPosition(new Point(
            (int) Math.round(_canvas.getX() + onCanvas.getX() - extent.width / 2.0),
            (int) Math.round(_canvas.getY() + onCanvas.getY() - extent.height / 2.0)
        ));
    }

    /** Zooms in (0) or out (1) by a factor of two, centred on the given source image pixel. */
    public void zoomToPoint(final Point p, final int direction) {
        // Direction 0 raises the exponent by one and any other value lowers it by one.
        // setScaleExponent revalidates and repaints before the view is re-centred on p.
        _transformManager.setScaleExponent(
            _transformManager.getScaleExponent() + (direction == 0 ? 1 : -1)
        );
        centerOnPoint(p);
    }

    public boolean flipY() {
        return _flipY;
    }

    /** Flips the display around the source pixel in the middle of the visible part. */
    public void setFlipY(final boolean flipY) {
        final Rectangle visible = _canvas.getVisibleRect();
        // The centre is taken through the old transform, before _flipY changes, so the same source
        // pixel stays in the middle after the flip.
        final Point2D centre = getInverseTransform().transform(
            new Point2D.Double(visible.getCenterX(), visible.getCenterY()), null
        );
        _flipY = flipY;
        if(getSourceImage() != null) {
            centerOnPoint(centre);
        }
        repaint();
    }

    public int getIntensityScaleMethod() {
        return _scaleMethod;
    }

    /** 0 linear, 1 log, 2 square root, 3 square, 4 hist eq, 5 asinh; used by FITS images. */
    public void setIntensityScaleMethod(final int method) {
        _scaleMethod = method;
        // For other images the method is only remembered, and loadImage applies it when a FITS
        // image is next loaded.
        if(getSourceImage() instanceof FITSImage) {
            // The display image shares the FITS raster, so it follows without being rebuilt.
            ((FITSImage) getSourceImage()).setScaleMethod(method);
            repaint();
        }
    }

    /**
     * The name is tried as a resource beside ColormapFactory, then as a file path.
     */
    public void loadColormap(final String name) throws IOException {
        // A relative name is resolved against ColormapFactory's package. If the resource is
        // missing, FileInputStream throws FileNotFoundException when the file is missing too.
        InputStream in = ColormapFactory.class.getResourceAsStream(name);
        if(in == null) {
            in = new FileInputStream(name);
        }
        try {
            // If parsing throws, the old colormap and display image stay as they were.
            _colormap = ColormapFactory.createColormap(in);
        }
        finally {
            in.close();
        }
        updateDisplayImage();
        repaint();
    }

    public void setInvertColormap(final boolean invert) {
        _invertColormap = invert;
        // A rebuild is needed because inversion either swaps the FITS colour model or copies every
        // pixel of another image.
        updateDisplayImage();
        repaint();
    }

    /**
     * A dialog with low and high sliders over the FITS image's data range. The cut levels are set
     * once the sliders stop moving.
     */
    public JDialog getLowHighDialog() {
        // The dialog and slider are built on first call and then reused, so applyCutLevels has a
        // slider only from then on.
        if(_lowHighDialog == null) {
            _lowHighSlider = new LowHighSlider(0, CUT_STEPS, 0, CUT_STEPS, CUT_STEPS / 100);
            _lowHighSlider.addChangeListener(new ChangeListener() {
                    public void stateChanged(final ChangeEvent e) {
                        // Events from a slider still being dragged are ignored, so the FITS image
                        // is rescaled once per adjustment rather than on every step.
                        if(!_lowHighSlider.getValueIsAdjusting()) {
                            applyCutLevels();
                            repaint();
                        }
                    }
                });
            _lowHighDialog = new JDialog(
                JOptionPane.getFrameForComponent(this), "Scale Parameters"
            );
            _lowHighDialog.getContentPane().add(_lowHighSlider);
            _lowHighDialog.pack();
            _lowHighDialog.setLocationRelativeTo(this);
        }
        return _lowHighDialog;
    }

    public OverlayRenderer getOverlayRenderer() {
        return _renderer;
    }

    /** The current tool: 0 box, 1 zoom in, 2 zoom out. */
    public int getTool() {
        return _tool;
    }

    /** Called by the key handler; the tool bar's choice stays the unmodified tool. */
    public void setTool(final int tool) {
        // Neither repaints nor notifies anyone; callers read the tool when the next mouse event
        // arrives.
        _tool = tool;
    }

    public int getUnmodifiedTool() {
        return _unmodifiedTool;
    }

    /** Built from the FITS header's CRVAL, CRPIX and CDELT keywords; null without them. */
    public WCSTransform getWCSTransform() {
        return _wcsTransform;
    }

    /** Sets the FITS image's cut levels from the sliders, as fractions of its data range. */
    protected void applyCutLevels() {
        if(_lowHighSlider != null && getSourceImage() instanceof FITSImage) {
            final FITSImage fits = (FITSImage) getSourceImage();
            // Example: data from -10 to 90 gives a range of 100, and slider values 250 and 750
            // give cuts at 15 and 65. With a zero range, both cuts equal the data minimum.
            final double range = fits.getDataMax() - fits.getDataMin();
            fits.setCutLevels(
                fits.getDataMin() + range * _lowHighSlider.getLowValue() / CUT_STEPS,
                fits.getDataMin() + range * _lowHighSlider.getHighValue() / CUT_STEPS
            );
        }
    }

    /**
     * A FITS image is shown through the colormap. Other images keep their colours; inverting
     * complements them.
     */
    protected void updateDisplayImage() {
        final BufferedImage source = getSourceImage();
        if(source instanceof FITSImage) {
            // The FITS raster is wrapped, not copied, so only a colormap change or an inversion
            // needs this rebuild.
            _displayImage = new BufferedImage(
                _invertColormap ? invert(_colormap) : _colormap, source.getRaster(), false, null
            );
        }
        else if(source != null && _invertColormap) {
            _displayImage = new BufferedImage(
                source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB
            );
            for(int y = 0; y < source.getHeight(); y++) {
                for(int x = 0; x < source.getWidth(); x++) {
                    // XOR with 0xffffff flips the RGB bits and keeps alpha, so 0xff102030 becomes
                    // 0xffefdfcf. The work grows with image area and is redone on every inversion
                    // or colormap load.
                    _displayImage.setRGB(x, y, source.getRGB(x, y) ^ 0xffffff);
                }
            }
        }
        else {
            // Without inversion, the display image is the source object itself.
            _displayImage = source;
        }
    }

    protected static IndexColorModel invert(final IndexColorModel colormap) {
        final int size = colormap.getMapSize();
        final byte[] r = new byte[size];
        final byte[] g = new byte[size];
        final byte[] b = new byte[size];
        // Entry order is reversed, so index i takes the colour of index size - 1 - i; in the grey
        // map, index 0 becomes white. Alpha is not carried over.
        for(int i = 0; i < size; i++) {
            r[i] = (byte) colormap.getRed(size - 1 - i);
            g[i] = (byte) colormap.getGreen(size - 1 - i);
            b[i] = (byte) colormap.getBlue(size - 1 - i);
        }
        return new IndexColorModel(8, size, r, g, b);
    }

    protected static IndexColorModel createGreyColormap() {
        final byte[] grey = new byte[256];
        for(int i = 0; i < grey.length; i++) {
            // Index i maps to grey level (i, i, i), from black at 0 to white at 255.
            grey[i] = (byte) i;
        }
        return new IndexColorModel(8, grey.length, grey, grey, grey);
    }

    /**
     * The zoom (a power of two) and the mapping between source pixels and canvas pixels.
     */
    protected class TransformManager
    {
        public int getScaleExponent() {
            return _scaleExponent;
        }

        public void setScaleExponent(final int exponent) {
            _scaleExponent = exponent;
            // revalidate only queues a layout, which is why centerOnPoint validates the scroll
            // pane before it reads positions.
            _canvas.revalidate();
            repaint();
        }

        public AffineTransform getTransform() {
            // Flipped, a source y maps to scale * (H - y). Example: exponent 1 and height 100 send
            // y 0 to 200 and y 100 to 0.
            final double scale = Math.pow(2.0, _scaleExponent);
            return (
                isFlipped() ?
                    new AffineTransform(
                        scale, 0.0, 0.0, -scale, 0.0, scale * getSourceImage().getHeight()
                    ) :
                    AffineTransform.getScaleInstance(scale, scale)
            );
        }

        public AffineTransform getInverseTransform() {
            // Undoes getTransform: y = H - y'/scale. With exponent 1 and height 100, canvas y 200
            // returns to source y 0.
            final double scale = Math.pow(2.0, -_scaleExponent);
            return (
                isFlipped() ?
                    new AffineTransform(
                        scale, 0.0, 0.0, -scale, 0.0, getSourceImage().getHeight()
                    ) :
                    AffineTransform.getScaleInstance(scale, scale)
            );
        }

        /**
         * FITS rows run from south to north and the rows of other images from the top down, so
         * flipY turns a FITS image over and leaves the others as they are.
         */
        protected boolean isFlipped() {
            // The flip applies when _flipY matches whether the source is FITS. With the default
            // true, FITS images are turned over and others are shown as stored; false reverses
            // both. With no source it is false, so the transforms never read a missing image's
            // height.
            return getSourceImage() != null && _flipY == getSourceImage() instanceof FITSImage;
        }

        /**
         * 0 is one canvas pixel per source pixel; each step up or down doubles or halves the
         * scale.
         */
        protected int _scaleExponent;
    }

    /**
     * All six keys must be present before a WCSTransform is built.
     */
    protected static final String[] WCS_KEYS = {
        "CRVAL1", "CRVAL2", "CRPIX1", "CRPIX2", "CDELT1", "CDELT2"
    };

    /** Slider steps across the FITS data range in the scale parameters dialog. */
    protected static final int CUT_STEPS = 1000;

    protected final TransformManager _transformManager = new TransformManager();

    protected ImageDisplayCanvas _canvas;
    protected OverlayRenderer _renderer;
    protected ImageDisplayActions _actions;
    protected JScrollPane _scrollPane;

    protected BufferedImage _sourceImage;
    protected BufferedImage _displayImage;
    protected WCSTransform _wcsTransform;

    /**
     * Grey until loadColormap replaces it.
     */
    protected IndexColorModel _colormap = createGreyColormap();
    protected boolean _invertColormap;
    protected boolean _flipY = true;
    /**
     * 0, the linear method according to the setter's list.
     */
    protected int _scaleMethod;

    protected JDialog _lowHighDialog;
    protected LowHighSlider _lowHighSlider;

    /**
     * _tool may differ from _unmodifiedTool only while the key handler's override lasts.
     */
    protected int _tool;
    protected int _unmodifiedTool;
}

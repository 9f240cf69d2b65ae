/*
 * Exercises MirageImageDisplayPanel inside a real Mirage window. fits writes a small FITS file
 * with scaling, a blank pixel and a TAN WCS. open builds one hidden window and data frame on its
 * first call and reuses them afterwards; each call issues the host's image command to add a panel
 * and loads the file into the panel that has no image yet. The rule runs every test body on the
 * event thread, and forgetPanels empties the shared panel list after each test so that earlier
 * panels stay out of later ones. The helpers find components, send synthetic mouse events and
 * measure where the view is centred in source pixels.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import static org.junit.Assert.*;

import edu.jhu.pha.sdss.fits.FITSImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jsky.coords.WCSTransform;
import mirage.CanvasToolBarExposer;
import mirage.MirageGraphics;
import mirage.SloanMirageVOTest;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class MirageImageDisplayPanelTest {
    /**
     * Used by fits and hash. With 64 by 48, the reference pixel CRPIX 32, 24 lies at the middle of
     * the image.
     */
    static final int W = 64, H = 48;
    /**
     * Built by the first open call and then kept for the whole class, so every test adds its
     * panels to the same window.
     */
    static MirageGraphics.MirageWindow window;
    static MirageGraphics.DataFrame frame;

    static File temp(String suffix) throws Exception {
        File file = File.createTempFile("idp", suffix);
        file.deleteOnExit();
        return file;
    }

    /** Shorts x*y, BSCALE 2, BZERO 10, pixel (0,0) BLANK; a TAN WCS whose CRPIX1 is 32 + shift. */
    static File fits(double shift) throws Exception {
        // Indexed [row][column]. Values x*y run from 0 to 63*47 = 2961, which fits in a short.
        short[][] data = new short[H][W];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                data[y][x] = (short) (x * y);
        // x*y is already 0 here. Marking it with the BLANK value -1 makes it the one undefined
        // pixel, so the minimum comes from the other zero pixels: 0*2 + 10 = 10.
        data[0][0] = -1;
        BasicHDU hdu = Fits.makeHDU(data);
        Header h = hdu.getHeader();
        h.addValue("BSCALE", 2.0, "");
        h.addValue("BZERO", 10.0, "");
        h.addValue("BLANK", -1, "");
        h.addValue("CTYPE1", "RA---TAN", "");
        h.addValue("CTYPE2", "DEC--TAN", "");
        h.addValue("CRVAL1", 150.0, "");
        h.addValue("CRVAL2", 2.0, "");
        // shift moves the reference pixel, so in fits(5) the same sky lies 5 pixels further right
        // than in fits(0).
        h.addValue("CRPIX1", 32 + shift, "");
        h.addValue("CRPIX2", 24.0, "");
        // A negative CDELT1 makes RA fall as x grows; both axes use 0.001 degrees per pixel.
        h.addValue("CDELT1", -0.001, "");
        h.addValue("CDELT2", 0.001, "");
        Fits f = new Fits();
        f.addHDU(hdu);
        File file = temp(".fits");
        f.write(file);
        return file;
    }

    /**
     * A new panel opened by the host's image command, the image loaded, on a frame of an entry on
     * the far side of the sky and two stars; raErr and dered_r are not taken for RA and Dec.
     */
    static MirageImageDisplayPanel open(File image) throws Exception {
        if (frame == null) {
            String text = "ra\tdec\tx\ty\traErr\tdered_r\n330\t-2\t0\t0\t0\t18\n";
            double[][] stars = {{40.3, 10.3}, {10.3, 30.3}};
            for (int i = 0; i < 2; i++) {
                Point2D.Double p = new Point2D.Double(stars[i][0], stars[i][1]);
                // Each star's RA and Dec come from its pixel position through the same WCS the
                // FITS header carries, CRVAL 150, 2 at CRPIX 32, 24. This makes WCS alignment and
                // image-coordinate alignment put the star at the same spot.
                new WCSTransform(150, 2, 32, 24, -0.001, 0.001).imageToWorldCoords(p, false);
                // Row layout: the computed RA and Dec, then the pixel x and y used for image
                // coordinates, raErr 0 and dered_r 18.
                text += p.x + "\t" + p.y + "\t" + stars[i][0] + "\t" + stars[i][1] + "\t0\t18\n";
            }
            File data = temp(".txt");
            FileWriter out = new FileWriter(data);
            out.write(text);
            out.close();
            window = new MirageGraphics().new MirageWindow(null, "v", " ", "", null, null);
            // Laid out but never shown, so nothing paints behind the test's back.
            window.addNotify();
            frame = window.createFrame("", "");
            frame.interp.parseLine("load " + data);
        }
        // Each image command adds a panel to the one window. Panels from earlier calls already
        // hold an image, so the new panel is the only one whose source image is null.
        frame.interp.parseLine("image");
        // Lays out the newly added panel before the search and the load.
        window.validate();
        Component[] panels = all(window, MirageImageDisplayPanel.class);
        for (int i = 0; i < panels.length; i++) {
            MirageImageDisplayPanel p = (MirageImageDisplayPanel) panels[i];
            if (p.getSourceImage() == null) {
                p.loadImage(image.toURI().toURL());
                return p;
            }
        }
        // Reached when the image command added no panel.
        throw new AssertionError("no new panel");
    }

    /** Each test runs on the event thread, as the user's actions do. */
    @Rule
    public TestRule onEventThread = new TestRule() {
        public Statement apply(final Statement test, Description d) {
            return new Statement() {
                public void evaluate() throws Throwable {
                    // invokeAndWait does not pass on what the test threw. It is kept here and
                    // rethrown on the calling thread so that JUnit reports it.
                    final Throwable[] thrown = new Throwable[1];
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            try {
                                test.evaluate();
                            }
                            catch (Throwable t) {
                                thrown[0] = t;
                            }
                        }
                    });
                    if (thrown[0] != null)
                        throw thrown[0];
                }
            };
        }
    };

    /** The panels of finished tests are done with, as if closed. */
    @After
    public void forgetPanels() {
        MirageImageDisplayPanel.MIRAGE_IMAGE_DISPLAY_PANELS.clear();
    }

    static Component[] all(Container c, Class type) {
        // Uses the depth-first search in SloanMirageVOTest. Results come in container order, so
        // index 0 is the first match.
        return (Component[]) SloanMirageVOTest.all(c, type, new ArrayList()).toArray(new Component[0]);
    }

    static JMenu menu(ImageDisplayPanel p, int i) {
        // Counts menus from the left of the panel's first menu bar. The tests use menu 1 for flip,
        // 2 for intensity scales and 3 for colours.
        return ((JMenuBar) all(p, JMenuBar.class)[0]).getMenu(i);
    }

    static void mouse(ImageDisplayPanel p, int id, int x, int y) {
        // A single click with no popup trigger. x and y are canvas coordinates, so after a zoom
        // the same numbers hit other source pixels.
        p.getImageCanvas().dispatchEvent(new MouseEvent(p.getImageCanvas(), id, 0, 0, x, y, 1, false));
    }

    /** The source pixel in the middle of the viewport. */
    static Point2D.Double centre(ImageDisplayPanel p) {
        Rectangle r = p.getViewport().getViewRect();
        Component c = p.getImageCanvas();
        // The view rectangle's centre minus the canvas's position gives canvas coordinates, and
        // the inverse transform takes these back to source pixels.
        Point2D.Double q = new Point2D.Double(r.getCenterX() - c.getX(), r.getCenterY() - c.getY());
        p.getInverseTransform().transform(q, q);
        return q;
    }

    static int hash(ImageDisplayPanel p) {
        // Hashes the top-left W by H area of the display image, so different renderings are
        // counted as different hashes.
        return Arrays.hashCode(p.getDisplayImage().getRGB(0, 0, W, H, null, 0, W));
    }

    @Test
    public void fitsLoadsAndEachScaleAndCutChangesTheDisplay() throws Exception {
        MirageImageDisplayPanel p = open(fits(0));
        FITSImage f = (FITSImage) p.getSourceImage();
        // BSCALE and BZERO applied, the BLANK pixel left out, row 0 the first FITS row.
        assertEquals(10, f.getDataMin(), 0);
        // The largest value 63*47 = 2961 becomes 2*2961 + 10 = 5932.
        assertEquals(10 + 2 * 63 * 47, f.getDataMax(), 0);
        // Raster samples are display levels from 0 to 255. The maximum at (63, 47) becomes 255,
        // and (63, 0), whose value is the minimum 10, becomes 0.
        assertEquals(255, f.getRaster().getSample(W - 1, H - 1, 0));
        assertEquals(0, f.getRaster().getSample(W - 1, 0, 0));
        Set seen = new HashSet();
        // Clicks the first six items of menu 2, one intensity scale each. Six distinct hashes show
        // that every scale changes the rendering, and the last click leaves method 5 selected.
        for (int i = 0; i < 6; i++) {
            menu(p, 2).getItem(i).doClick();
            seen.add(new Integer(hash(p)));
        }
        assertEquals(6, seen.size());
        assertEquals(5, p.getIntensityScaleMethod());

        LowHighSlider s = (LowHighSlider) all(p.getLowHighDialog().getContentPane(), LowHighSlider.class)[0];
        // Raising the low cut to 500 clips everything below it, so the rendering must differ from
        // all six earlier ones.
        s.setLowValue(500);
        assertFalse(seen.contains(new Integer(hash(p))));
        p.getLowHighDialog().dispose();
    }

    @Test
    public void imageIsShownWithoutFitsActionsAndUnreadableFails() throws Exception {
        MirageImageDisplayPanel p = open(fits(0));
        File png = temp(".png");
        // An all-black 3 by 2 PNG, an image ImageIO can read that has no FITS data.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        p.loadImage(png.toURI().toURL());
        assertEquals(3, p.getDisplayImage().getWidth());
        // Scale actions are disabled for an image without FITS data, while colour-map actions stay
        // available.
        assertFalse(p._actions.SET_LOG_SCALE.isEnabled());
        assertTrue(p._actions.INVERT_COLORMAP.isEnabled());
        // Upright as read while Flip is on, as FITS images are shown north up.
        assertEquals(1, p.getTransform().getScaleY(), 0);
        File text = temp(".txt");
        // Text that no image reader accepts, so loadImage must throw IOException.
        new FileWriter(text).append("no image").close();
        try {
            p.loadImage(text.toURI().toURL());
            fail();
        }
        catch (java.io.IOException e) {
        }
    }

    @Test
    public void aClosedChooserIsKeptNeitherByTheHistoryNorByItsDialog() throws Exception {
        // Listener count on the shared URL history before the chooser exists; after the dialog
        // closes, the count must be back to this number.
        int listeners = ImageChooser.IMAGE_URLS._pcs.getPropertyChangeListeners().length;
        final ImageChooser c = new ImageChooser();
        // This test already runs on the event thread, so the closing event is queued. It is
        // handled while showOpenDialog's modal loop pumps events and ends the dialog as the close
        // box would.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                c._dialog.dispatchEvent(new WindowEvent(c._dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
        assertEquals(ImageChooser.CANCEL_OPTION, c.showOpenDialog(null));
        assertEquals(listeners, ImageChooser.IMAGE_URLS._pcs.getPropertyChangeListeners().length);
        // False only once the dialog has been disposed, not merely hidden.
        assertFalse(c._dialog.isDisplayable());
    }

    @Test
    public void invertReversesTheColormap() throws Exception {
        MirageImageDisplayPanel p = open(fits(0));
        // After item 5 of menu 3, the darkest pixel (63, 0) and the brightest (63, 47) must get
        // different colours. Item 2 must then swap those two colours exactly.
        menu(p, 3).getItem(5).doClick();
        BufferedImage d = p.getDisplayImage();
        int dark = d.getRGB(W - 1, 0), bright = d.getRGB(W - 1, H - 1);
        assertTrue(dark != bright);
        menu(p, 3).getItem(2).doClick();
        assertEquals(bright, p.getDisplayImage().getRGB(W - 1, 0));
        assertEquals(dark, p.getDisplayImage().getRGB(W - 1, H - 1));
    }

    @Test
    public void zoomInThenOutWithControlSwapping() throws Exception {
        MirageImageDisplayPanel p = open(fits(0));
        Container f = (Container) SwingUtilities.getAncestorOfClass(JInternalFrame.class, p);
        // The exposer reaches the toolbar's enlarge button, which decides what the next canvas
        // click does.
        new CanvasToolBarExposer((MirageGraphics.CanvasToolBar) all(f, MirageGraphics.CanvasToolBar.class)[0])
            .getEnlargeButton().doClick();
        // North up: source pixel (40, 10) is at canvas (40, 38).
        mouse(p, MouseEvent.MOUSE_CLICKED, 40, 38);
        assertEquals(1, p._transformManager.getScaleExponent());
        // Exponent 1 doubles the scale, so the canvas asks for 128 by 96.
        assertEquals(new Dimension(2 * W, 2 * H), p.getImageCanvas().getPreferredSize());
        // The clicked point becomes the view's centre, within a pixel.
        assertEquals(40, centre(p).x, 1);
        assertEquals(10, centre(p).y, 1);

        KeyEvent ctrl = new KeyEvent(p.getImageCanvas(), 0, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED);
        // Ctrl goes straight to the canvas's first key listener. While Ctrl is held the click
        // zooms out instead. The same star, now at canvas (80, 76) after doubling, brings the
        // exponent back to 0, and releasing Ctrl leaves tool 1 in place.
        p.getImageCanvas().getKeyListeners()[0].keyPressed(ctrl);
        mouse(p, MouseEvent.MOUSE_CLICKED, 80, 76);
        assertEquals(0, p._transformManager.getScaleExponent());
        p.getImageCanvas().getKeyListeners()[0].keyReleased(ctrl);
        assertEquals(1, p.getTool());
    }

    @Test
    public void boxOverAStarSelectsItAndTheOverlayDrawsIt() throws Exception {
        MirageImageDisplayPanel p = open(fits(0));
        JTable table = (JTable) all(frame, JTable.class)[0];
        OverlayRenderer r = p.getOverlayRenderer();
        // Columns 2 and 3 hold the stars' pixel x and y. Columns 0 and 1 must be taken as RA and
        // Dec without being set, while raErr and dered_r are passed over.
        r.setXFieldIndex(2);
        r.setYFieldIndex(3);
        assertEquals(0, r.getRAFieldIndex());
        assertEquals(1, r.getDecFieldIndex());
        // WCS alignment with RA and Dec found by name, then image coordinates.
        for (int align : new int[] {OverlayRenderer.WCS, OverlayRenderer.IMAGE_COORDINATES}) {
            r.setAlignment(align);
            table.clearSelection();
            // A box from canvas (34, 32) to (46, 44) surrounds star 1 at source (40, 10), drawn at
            // (40, 38) with north up. Only entry 1 may be selected, both in the panel and in the
            // host's table.
            mouse(p, MouseEvent.MOUSE_PRESSED, 34, 32);
            mouse(p, MouseEvent.MOUSE_DRAGGED, 46, 44);
            mouse(p, MouseEvent.MOUSE_RELEASED, 46, 44);
            assertEquals(Collections.singleton(p.getDataset().entryVec.get(1)), new HashSet(p.getSelected()));
            assertArrayEquals(new int[] {1}, table.getSelectedRows());

            BufferedImage o = p.getOverlayImage();
            // Averages the positions of all non-transparent overlay pixels. Moved by the viewport
            // origin into canvas coordinates, the average must fall on the selected star at (40,
            // 38) within 0.6 pixel.
            double n = 0, x = 0, y = 0;
            for (int j = 0; j < o.getHeight(); j++)
                for (int i = 0; i < o.getWidth(); i++)
                    if (o.getRGB(i, j) >>> 24 != 0) {
                        n++;
                        x += i;
                        y += j;
                    }
            assertEquals(40, p.getViewportOriginWRTCanvas().x + x / n, 0.6);
            assertEquals(38, p.getViewportOriginWRTCanvas().y + y / n, 0.6);
        }
    }

    @Test
    public void flipTurnsTheImageOverAndBack() throws Exception {
        MirageImageDisplayPanel p = open(fits(0));
        Point2D.Double star = new Point2D.Double(40, 10);
        // With flip on, source y is drawn at 48 - y: 48 - 10 = 38. One toggle draws row 10 at 10,
        // and a second toggle returns it to 38.
        assertEquals(38, p.getTransform().transform(star, null).getY(), 0);
        menu(p, 1).getItem(0).doClick();
        assertEquals(10, p.getTransform().transform(star, null).getY(), 0);
        menu(p, 1).getItem(0).doClick();
        assertEquals(38, p.getTransform().transform(star, null).getY(), 0);
    }

    /** The colours drawn in the overlay. */
    static Set colours(ImageDisplayPanel p) {
        // Any pixel with non-zero alpha counts. Color(int) ignores the alpha byte, so shading by
        // transparency adds no extra entries.
        Set result = new HashSet();
        BufferedImage o = p.getOverlayImage();
        for (int j = 0; j < o.getHeight(); j++)
            for (int i = 0; i < o.getWidth(); i++)
                if (o.getRGB(i, j) >>> 24 != 0)
                    result.add(new Color(o.getRGB(i, j)));
        return result;
    }

    @Test
    public void hostSelectionIsHighlightedInTagOrMonochromeColour() throws Exception {
        MirageImageDisplayPanel p = open(fits(0));
        JTable table = (JTable) all(frame, JTable.class)[0];
        table.clearSelection();
        assertEquals(Collections.EMPTY_SET, colours(p));
        // Selecting rows 0 to 2 in the host's table selects all three entries in the panel, in the
        // dataset's order.
        table.setRowSelectionInterval(0, 2);
        assertEquals(p.getDataset().entryVec, p.getSelected());
        // The stars are drawn though the entry before them is off the image's hemisphere.
        assertEquals(Collections.singleton(Color.red), colours(p));
        // The mode changes reach the panel only as commands to the frame's interpreter; the panel
        // must repaint its highlight from them.
        frame.interp.parseLine("mono");
        assertEquals(Collections.singleton(Color.yellow), colours(p));
        frame.interp.parseLine("color");
        assertEquals(Collections.singleton(Color.red), colours(p));
    }

    @Test
    public void overlappingPanelsCentreTogether() throws Exception {
        // b's reference pixel lies 5 pixels further right, so the same sky falls at b's pixel x +
        // 5.
        MirageImageDisplayPanel a = open(fits(0)), b = open(fits(5));
        a._transformManager.setScaleExponent(4);
        a.centerOnPoint(new Point2D.Double(20, 30));
        // Setting a's zoom to exponent 4 must carry over to the overlapping panel b.
        assertEquals(4, b._transformManager.getScaleExponent());
        Point2D.Double pa = centre(a), pb = centre(b);
        assertEquals(20, pa.x, 0.1);
        // The centres are compared on the sky rather than in pixels, because in pixels they differ
        // by the 5-pixel shift.
        a.getWCSTransform().imageToWorldCoords(pa, false);
        b.getWCSTransform().imageToWorldCoords(pb, false);
        assertEquals(pa.x, pb.x, 0.0001);
        assertEquals(pa.y, pb.y, 0.0001);
        // The reference pixel (FITS 32, 24) spans raster [31, 32) x [23, 24): its centre is the sky at CRVAL.
        a.centerOnWCS(150, 2);
        assertEquals(31.5, centre(a).x, 0.1);
        assertEquals(23.5, centre(a).y, 0.1);
    }
}

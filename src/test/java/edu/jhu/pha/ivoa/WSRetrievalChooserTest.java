/*
 * Drives WSRetrievalChooser and CASInputPanel against a local HTTP server that VOServices starts
 * once per class. The registry and CAS addresses reach the code under test through the
 * REGISTRY_URL and CAS_URL system properties. choose fills the chooser's fields and list
 * selections and builds the pairs. The tests then read the cone, CAS and SIAP name/URL pairs and
 * fetch their answers, as VOTable rows through rows or as raw bytes. SloanMirageVOTest calls
 * startServices and reads base too, so both classes share this server and its properties.
 */
package edu.jhu.pha.ivoa;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.rmi.RemoteException;

import org.junit.BeforeClass;
import org.junit.Test;

public class WSRetrievalChooserTest {
    public static String base;

    /** Starts the VO services stand-in on a free port and points the programs at it. */
    @BeforeClass
    public static void startServices() throws Exception {
        // VOServices lives in the default package, so it is reached by reflection.
        HttpServer server = (HttpServer) Class.forName("VOServices")
            .getMethod("start", new Class[] {int.class}).invoke(null, new Object[] {Integer.valueOf(0)});
        // Port 0 lets the system pick a free port, and the real port is read back from the bound
        // address so that every URL built later matches it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("REGISTRY_URL", base + "/registry");
        System.setProperty("CAS_URL", base + "/CasService/ws_v1_0/CasService.asmx/GetVoTable?");
    }

    /**
     * A chooser filled in as a user would, with makePairs done as OK does.
     */
    public static WSRetrievalChooser choose(String ra, String sql, boolean prefetch) throws Exception {
        WSRetrievalChooser chooser = new WSRetrievalChooser();
        chooser._raField.setText(ra);
        chooser._decField.setText("15.0");
        chooser._radiusField.setText("0.02");
        chooser._coneList.setSelectedIndex(0);
        chooser._siapList.setSelectedIndex(0);
        chooser._casPanel._queryField.setText(sql);
        chooser._prefetchBox.setSelected(prefetch);
        chooser.makePairs();
        return chooser;
    }

    public static VOTWrap.TableData rows(URL url) throws Exception {
        // Assumes the answer has at least one resource with at least one table; otherwise
        // getResource or getTable throws.
        return VOTWrap.createVOTable(url.openStream()).getResource(0).getTable(0).getTableData();
    }

    @Test
    public void registryGivesQueryURLs() throws Exception {
        WSRetrievalChooser chooser = choose("185.0", "select ra from PhotoObj", false);
        NameURLPair[] pairs = chooser.getNameURLPairs();
        assertEquals(2, pairs.length);
        assertEquals("StandInCone", pairs[0].getName());
        // The cone URL appends RA, DEC and SR to the registry's address exactly as typed, so the
        // field text 185.0 appears unchanged.
        assertEquals(base + "/cone?RA=185.0&DEC=15.0&SR=0.02", pairs[0].getURL().toString());
        assertEquals("CAS", pairs[1].getName());
        NameURLPair[] siap = chooser.getSIAPNameURLPairs();
        assertEquals("StandInImages", siap[0].getName());
        // SIZE is twice the 0.02 radius, 0.04, so the image search spans the cone's diameter.
        assertEquals(base + "/siap?POS=185.0,15.0&SIZE=0.04", siap[0].getURL().toString());
    }

    @Test
    public void conePassesOnlyRowsWithinRadius() throws Exception {
        WSRetrievalChooser chooser = choose("185.0", "", false);
        VOTWrap.TableData data = rows(chooser.getNameURLPairs()[0].getURL());
        assertEquals(9, data.getTRCount());
        for (int i = 0; i < data.getTRCount(); i++) {
            double ra = Double.parseDouble(data.getTR(i).getTD(1).getPCDATA()) - 185.0;
            double dec = Double.parseDouble(data.getTR(i).getTD(2).getPCDATA()) - 15.0;
            // A flat-sky distance: the RA offset is shrunk by cos 15°, about 0.966, so a row at RA
            // 185.0207 and Dec 15.0 is still 0.02 away and passes.
            assertTrue(Math.hypot(ra * Math.cos(Math.toRadians(15)), dec) <= 0.02);
        }
    }

    @Test
    public void badPositionIsReportedAndQueriesNothing() throws Exception {
        DialogCloser closer = new DialogCloser();
        // An RA of north cannot be read as a number, so a dialog must have come up and been
        // closed, and both pair arrays must be empty.
        WSRetrievalChooser chooser = choose("north", "", false);
        closer.join(10000);
        assertTrue(closer._closed);
        assertEquals(0, chooser.getNameURLPairs().length);
        assertEquals(0, chooser.getSIAPNameURLPairs().length);
    }

    @Test
    public void imagePairsFromSIAPAnswer() throws Exception {
        WSRetrievalChooser chooser = choose("185.0", "", false);
        NameURLPair[] images = WSRetrievalChooser.getImageNameURLPairs(
            chooser.getSIAPNameURLPairs()[0].getURL().openStream(), "img");
        assertEquals(2, images.length);
        assertEquals("img_2.fits", images[1].getName());
        byte[] head = new byte[6];
        // Only six bytes are read, because a FITS file begins with the SIMPLE keyword and that is
        // enough to show the pair leads to image data.
        images[1].getURL().openStream().read(head);
        assertEquals("SIMPLE", new String(head, "US-ASCII"));
    }

    @Test
    public void casQueryThroughPanelURL() throws Exception {
        CASInputPanel panel = new CASInputPanel();
        panel._queryField.setText("select objID, r from PhotoObj where r < 16 and class = 'STAR'");
        VOTWrap.TableData data = rows(panel.getCASURLs()[0].getURL());
        assertEquals(2, data.getTRCount());
        // Row 1 is the second of the two rows; its column 1 is r, which the query restricted to
        // below 16.
        assertTrue(Double.parseDouble(data.getTR(1).getTD(1).getPCDATA()) < 16);
    }

    @Test(expected = RemoteException.class)
    public void unreachableRegistryThrows() throws Exception {
        // The constructor contacts the registry at once, so with no listener at this address new
        // WSRetrievalChooser() itself throws. The finally block restores the working address for
        // the later tests that share the server.
        System.setProperty("REGISTRY_URL", "http://127.0.0.1:1/registry");
        try {
            new WSRetrievalChooser();
        } finally {
            System.setProperty("REGISTRY_URL", base + "/registry");
        }
    }
}

/*
 * Builds the inputs for cone search, SIAP and CAS downloads. The constructor reads the registry
 * VOTable and keeps cone search and SIAP services as title and access URL pairs. It then builds a
 * Swing panel whose list indices match those service lists. showRetrieveDialog shows the panel,
 * and on OK makePairs turns the position and selections into query URLs. The getters read those
 * URLs until the next OK. getImageNameURLPairs parses a SIAP response into one NameURLPair per
 * image.
 */
package edu.jhu.pha.ivoa;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Reads the service list from the registry once, then offers one dialog for a position, the cone
 * search and SIAP services to ask about it, and a CAS query. Each chosen service becomes a
 * NameURLPair named after its title.
 */
public class WSRetrievalChooser {
    public WSRetrievalChooser() throws RemoteException {
        // With an empty hint, the error messages carry no extra text.
        this("");
    }

    /**
     * The hint is added to the error messages this chooser shows.
     */
    public WSRetrievalChooser(String hint) throws RemoteException {
        _hint = hint;
        // The registry must be read before buildPanel, because the lists are filled from
        // _coneServices and _siapServices.
        readRegistry();
        buildPanel();
    }

    /**
     * Answers as JOptionPane does: 0 OK, 2 Cancel, -1 closed. The URLs are built on OK, so a bad
     * position is reported once.
     */
    public int showRetrieveDialog(JComponent parent) {
        int result = JOptionPane.showConfirmDialog(parent, _panel, "Retrieve",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel or close leaves the pairs from the previous OK unchanged.
        if (result == JOptionPane.OK_OPTION) {
            makePairs();
        }
        return result;
    }

    /**
     * The chosen cone searches, then the CAS query when one was typed.
     */
    public NameURLPair[] getNameURLPairs() {
        return _nameURLPairs;
    }

    public NameURLPair[] getSIAPNameURLPairs() {
        return _siapNameURLPairs;
    }

    public boolean prefetchImages() {
        return _prefetchBox.isSelected();
    }

    /**
     * The images a SIAP result lists, named name_1.fits, name_2.jpg ... from their formats.
     */
    public static NameURLPair[] getImageNameURLPairs(InputStream in, String name) throws Exception {
        // Only the first table of the first resource is read. The stream is closed here after
        // parsing, but not if parsing throws.
        VOTWrap.Table table = VOTWrap.createVOTable(in).getResource(0).getTable(0);
        in.close();
        int urlColumn = -1;
        int formatColumn = -1;
        // Columns are found by UCD, not by name or position. If a UCD occurs twice, the later
        // column wins.
        for (int i = 0; i < table.getFieldCount(); i++) {
            String ucd = table.getField(i).getUCD();
            if ("VOX:Image_AccessReference".equals(ucd)) {
                urlColumn = i;
            } else if ("VOX:Image_Format".equals(ucd)) {
                formatColumn = i;
            }
        }

        List result = new ArrayList();
        VOTWrap.TableData data = table.getTableData();
        // A table with no TABLEDATA yields an empty array.
        for (int i = 0; (data != null) && (i < data.getTRCount()); i++) {
            VOTWrap.TR tr = data.getTR(i);
            String extension = "";
            // An unlisted or missing format leaves the extension empty. For example, format
            // "image/jpeg" in the first row with name "M31" gives "M31_1.jpg".
            for (int j = 0; (formatColumn >= 0) && (j < IMAGE_FORMATS.length); j++) {
                if (IMAGE_FORMATS[j].equals(tr.getTD(formatColumn).getPCDATA().trim())) {
                    extension = IMAGE_EXTENSIONS[j];
                }
            }
            // Numbering is from 1 by row position, so names stay unique even when URLs repeat.
            result.add(new NameURLPair(name + "_" + (i + 1) + extension,
                    new URL(tr.getTD(urlColumn).getPCDATA().trim())));
        }
        return (NameURLPair[]) result.toArray(new NameURLPair[0]);
    }

    //
    // Protected methods.
    //

    /**
     * Fills _coneServices and _siapServices with {title, accessURL} pairs. Any failure becomes a
     * RemoteException carrying the cause.
     */
    protected void readRegistry() throws RemoteException {
        // The REGISTRY_URL system property overrides the built-in registry address.
        String url = System.getProperty(REGISTRY_URL_PROPERTY_NAME, DEFAULT_REGISTRY_URL);
        try {
            InputStream in = new URL(url).openStream();
            VOTWrap.Table table = VOTWrap.createVOTable(in).getResource(0).getTable(0);
            in.close();
            int title = -1;
            int type = -1;
            int access = -1;
            // Columns are located by field name, so their order in the registry table does not
            // matter.
            for (int i = 0; i < table.getFieldCount(); i++) {
                String name = table.getField(i).getName();
                if ("title".equals(name)) {
                    title = i;
                } else if ("serviceType".equals(name)) {
                    type = i;
                } else if ("accessURL".equals(name)) {
                    access = i;
                }
            }

            VOTWrap.TableData data = table.getTableData();
            // Rows of any other service type are dropped. List order follows row order, which
            // buildPanel and makePairs rely on for indexing.
            for (int i = 0; i < data.getTRCount(); i++) {
                VOTWrap.TR tr = data.getTR(i);
                String[] service = new String[] {tr.getTD(title).getPCDATA().trim(),
                                                 tr.getTD(access).getPCDATA().trim()};
                String serviceType = tr.getTD(type).getPCDATA().trim();
                if ("ConeSearch".equals(serviceType)) {
                    _coneServices.add(service);
                } else if ("SIAP".equals(serviceType)) {
                    _siapServices.add(service);
                }
            }
        } catch (Exception e) {
            throw new RemoteException("Problem reading the registry at " + url + ".", e);
        }
    }

    protected void buildPanel() {
        JPanel position = new JPanel(new GridLayout(2, 3));
        position.setBorder(BorderFactory.createTitledBorder("Position (degrees)"));
        position.add(new JLabel("RA"));
        position.add(new JLabel("Dec"));
        position.add(new JLabel("Radius"));
        position.add(_raField);
        position.add(_decField);
        position.add(_radiusField);

        // The list shows titles in the same order as the service list, so a selected index is also
        // the index into _coneServices or _siapServices.
        _coneList = new JList(getTitles(_coneServices));
        _siapList = new JList(getTitles(_siapServices));
        // Cone search allows several selections, SIAP only one; makePairs reads them with
        // getSelectedIndices and getSelectedIndex.
        _siapList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel services = new JPanel(new GridLayout(1, 2));
        JScrollPane coneScroll = new JScrollPane(_coneList);
        coneScroll.setBorder(BorderFactory.createTitledBorder("Cone search services"));
        services.add(coneScroll);
        JScrollPane siapScroll = new JScrollPane(_siapList);
        siapScroll.setBorder(BorderFactory.createTitledBorder("SIAP service"));
        services.add(siapScroll);

        _casPanel.setBorder(BorderFactory.createTitledBorder("CAS SQL query"));
        _casPanel.setPreferredSize(new Dimension(450, 120));

        JPanel north = new JPanel(new BorderLayout());
        north.add(position, BorderLayout.CENTER);
        north.add(_prefetchBox, BorderLayout.SOUTH);
        _panel.add(north, BorderLayout.NORTH);
        _panel.add(services, BorderLayout.CENTER);
        _panel.add(_casPanel, BorderLayout.SOUTH);
    }

    protected static Vector getTitles(List services) {
        Vector result = new Vector();
        for (int i = 0; i < services.size(); i++) {
            // Element 0 of each service array is the title, element 1 the access URL.
            result.add(((String[]) services.get(i))[0]);
        }
        return result;
    }

    /**
     * Builds the URLs from the dialog's state. The position is read only when a cone search or
     * SIAP service is chosen; when it is not a number the error dialog is shown and no position
     * query is made. The SIAP box is the square around the cone.
     */
    protected void makePairs() {
        List pairs = new ArrayList();
        List siapPairs = new ArrayList();
        int[] cones = _coneList.getSelectedIndices();
        int siap = _siapList.getSelectedIndex();
        // With no service chosen, the position fields are ignored, so a CAS-only query needs no
        // position.
        if ((cones.length > 0) || (siap >= 0)) {
            try {
                double ra = Double.parseDouble(_raField.getText().trim());
                double dec = Double.parseDouble(_decField.getText().trim());
                double radius = Double.parseDouble(_radiusField.getText().trim());
                for (int i = 0; i < cones.length; i++) {
                    String[] service = (String[]) _coneServices.get(cones[i]);
                    // Parameters go straight after the access URL with nothing added between.
                    // Doubles print in Java form, so RA 10 becomes "RA=10.0".
                    pairs.add(new NameURLPair(service[0], new URL(service[1]
                            + "RA=" + ra + "&DEC=" + dec + "&SR=" + radius)));
                }
                if (siap >= 0) {
                    String[] service = (String[]) _siapServices.get(siap);
                    // SIZE is the box side, twice the radius. For example, radius 0.1 gives
                    // "POS=ra,dec&SIZE=0.2".
                    siapPairs.add(new NameURLPair(service[0], new URL(service[1]
                            + "POS=" + ra + "," + dec + "&SIZE=" + (2 * radius))));
                }
            } catch (NumberFormatException e) {
                // A bad number is caught before any URL is built, so no cone or SIAP pair is made.
                // The CAS query below is still processed.
                ErrorPrompter.showErrorDialog(_panel,
                        "RA, Dec and radius must be numbers (degrees). " + _hint, e);
            } catch (MalformedURLException e) {
                // Pairs built before the malformed URL stay in the lists.
                ErrorPrompter.showErrorDialog(_panel, "Malformed service URL. " + _hint, e);
            }
        }

        // CAS URLs follow the cone search pairs in the same array.
        if (_casPanel._queryField.getText().trim().length() > 0) {
            pairs.addAll(Arrays.asList(_casPanel.getCASURLs()));
        }
        // Both arrays are replaced on every OK, so a CAS-only OK empties the SIAP array.
        _nameURLPairs = (NameURLPair[]) pairs.toArray(new NameURLPair[0]);
        _siapNameURLPairs = (NameURLPair[]) siapPairs.toArray(new NameURLPair[0]);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data.
    ///////////////////////////////////////////////////////////////////////////

    public static final String REGISTRY_URL_PROPERTY_NAME = "REGISTRY_URL";
    public static final String DEFAULT_REGISTRY_URL =
            "http://voservices.net/registry";

    protected static final String[] IMAGE_FORMATS =
            {"image/fits", "image/jpeg", "image/png", "image/gif"};
    protected static final String[] IMAGE_EXTENSIONS = {".fits", ".jpg", ".png", ".gif"};

    protected String _hint;
    /**
     * Each element is a String array holding a title and an access URL, filled by readRegistry.
     */
    protected List _coneServices = new ArrayList();
    protected List _siapServices = new ArrayList();
    protected NameURLPair[] _nameURLPairs = new NameURLPair[0];
    protected NameURLPair[] _siapNameURLPairs = new NameURLPair[0];

    protected final JPanel _panel = new JPanel(new BorderLayout());
    protected final JTextField _raField = new JTextField(8);
    protected final JTextField _decField = new JTextField(8);
    protected final JTextField _radiusField = new JTextField(8);
    protected final JCheckBox _prefetchBox = new JCheckBox("prefetch images");
    protected final CASInputPanel _casPanel = new CASInputPanel();
    protected JList _coneList;
    protected JList _siapList;
}

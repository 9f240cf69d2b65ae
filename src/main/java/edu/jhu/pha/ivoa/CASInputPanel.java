/*
 * Gives a scrollable text area for a CAS query and turns its text into one named URL. getQuery
 * form-encodes the text as UTF-8, and getCASURLs appends that result as the sqlcmd parameter to
 * the base URL. The base URL comes from the CAS_URL system property when the panel is built, or
 * from the default otherwise.
 */
package edu.jhu.pha.ivoa;

import java.awt.GridLayout;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class CASInputPanel extends JPanel {
    public CASInputPanel() {
        super(new GridLayout(1,1));
        // The text area fills the single grid cell inside a scroll pane, so long queries scroll
        // instead of resizing the panel.
        add(new JScrollPane(_queryField));
    }

    public String getQuery() {
        String result = null;
        try {
            // Form encoding turns "select 1" into "select+1"; an empty text area yields an empty
            // string, not null.
            result = URLEncoder.encode(_queryField.getText(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ErrorPrompter.showErrorDialog(null, "Problem encoding CAS query.", e);
            // Null tells getCASURLs to return an empty array.
            result = null;
        }
        return result;
    }

    public NameURLPair[] getCASURLs() {
        String query = getQuery();

        NameURLPair[] result = new NameURLPair[0];
        if (query != null) {
            String queryStr = "sqlcmd=" + query;
            List urlList = new ArrayList();
            try {
                // The name "CAS" is what VODownload.retrieveData matches to number its suffixes.
                // The default base ends in "?", so this concatenation forms the query string.
                urlList.add(new NameURLPair("CAS", new URL(_casURL + queryStr)));
            } catch (MalformedURLException e) {
                ErrorPrompter.showErrorDialog(null,
                        "Malformed URL: " + _casURL + queryStr + ".  Skipping.",
                        e);
            }

            // Holds at most one pair, and none if the URL was malformed.
            result = (NameURLPair[]) urlList.toArray(new NameURLPair[0]);
        }

        return result;
    }

    public static String revision() {
        return "$Revision: 1.4 $";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data.
    ///////////////////////////////////////////////////////////////////////////

    public static final String CAS_URL_PROPERTY_NAME = "CAS_URL";
    public static final String DEFAULT_CAS_URL =
            "http://voservices.net/CasService/ws_v1_0/CasService.asmx/GetVoTable?";

    protected final JTextArea _queryField = new JTextArea();
    /**
     * Read once per panel at construction, so a later change to the property affects only panels
     * created afterwards.
     */
    protected String _casURL =
            System.getProperty(CAS_URL_PROPERTY_NAME, DEFAULT_CAS_URL);
}

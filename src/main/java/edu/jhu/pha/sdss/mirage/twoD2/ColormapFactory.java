/*
 * Builds 256-entry IndexColorModels from text colormaps. getColormapNames gives the built-in names
 * and resource paths for menus. The caller opens the resource and passes the stream to
 * createColormap.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/** Reads colormaps: 256 lines of "r g b" (0-255), blank lines skipped. */
public class ColormapFactory {
    /** The built-in colormaps in menu order: display name to the
        resource name that getResourceAsStream of this class opens.
    */
    public static Map getColormapNames() {
        // A new map on each call, so callers may change it. LinkedHashMap keeps the insertion
        // order as menu order.
        Map names = new LinkedHashMap();
        names.put("Identity", COLORMAP_DIR + "identity.txt");
        names.put("Heat", COLORMAP_DIR + "heat.txt");
        names.put("Rainbow", COLORMAP_DIR + "rainbow.txt");
        return names;
    }

    /** Reads the first 256 entries of in; the stream is left open. */
    public static IndexColorModel createColormap(InputStream in) throws IOException {
        byte[] r = new byte[SIZE];
        byte[] g = new byte[SIZE];
        byte[] b = new byte[SIZE];
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
        int n = 0;
        String line;
        // Reading stops after 256 entries, so later lines are never read.
        while(n < SIZE && (line = reader.readLine()) != null) {
            StringTokenizer st = new StringTokenizer(line);
            if(!st.hasMoreTokens()) {
                continue;
            }
            // Blank lines are skipped above; any other line must have exactly three tokens.
            if(st.countTokens() != 3) {
                throw new IOException("Colormap line " + (n + 1) + " is not \"r g b\": " + line);
            }
            try {
                // The byte cast keeps the low 8 bits, so 255 is stored as -1, which the colour
                // model reads as 255.
                r[n] = (byte) Integer.parseInt(st.nextToken());
                g[n] = (byte) Integer.parseInt(st.nextToken());
                b[n] = (byte) Integer.parseInt(st.nextToken());
            }
            catch(NumberFormatException e) {
                throw new IOException("Bad number in colormap: " + line, e);
            }
            n++;
        }
        // Fewer than 256 entries is an error, not padding.
        if(n < SIZE) {
            throw new IOException("Colormap has " + n + " entries, " + SIZE + " needed.");
        }
        // 8 bits per pixel; pixel value i shows as entry i.
        return new IndexColorModel(8, SIZE, r, g, b);
    }

    protected static final int SIZE = 256;
    protected static final String COLORMAP_DIR = "/edu/jhu/pha/sdss/mirage/twoD2/colormaps/";
}

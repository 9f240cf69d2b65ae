/*
 * Builds, at construction, a set of lower-case suffixes from the three FITS ones and every suffix
 * that ImageIO's installed readers report. A file passes when the lower-cased text after its last
 * dot is in that set. Directories always pass so the chooser can browse into them.
 */
package edu.jhu.pha.sdss.mirage.twoD2;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

/** Accepts directories, FITS files and the images ImageIO can read. */
public class ImageFileFilter extends FileFilter {
    public ImageFileFilter() {
        _suffixes.addAll(Arrays.asList(FITS_SUFFIXES));
        String[] suffixes = ImageIO.getReaderFileSuffixes();
        for(int i = 0; i < suffixes.length; i++) {
            // Lower-cased so that the lower-cased suffix in accept matches whatever case ImageIO
            // reports.
            _suffixes.add(suffixes[i].toLowerCase());
        }
    }

    public boolean accept(File f) {
        if(f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // A name with no dot is rejected; for "m31.FIT" the suffix "fit" is matched.
        return dot >= 0 && _suffixes.contains(name.substring(dot + 1).toLowerCase());
    }

    public String getDescription() {
        return "FITS and other images";
    }

    protected static final String[] FITS_SUFFIXES = { "fits", "fit", "fts" };

    protected Set _suffixes = new HashSet();
}

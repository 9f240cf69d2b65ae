/*
 * Turns the first two-dimensional image HDU of a FITS stream into an 8-bit grey BufferedImage. The
 * constructor reads every pixel into physical double values and records their range. It then sets
 * the cut levels to that range, which draws the image. setScaleMethod and setCutLevels both call
 * rescale, which maps each value into zero to one between the cut levels. rescale applies the
 * chosen curve and writes the grey bytes straight into the raster.
 */
package edu.jhu.pha.sdss.fits;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;

/**
 * A grey BufferedImage of the first two-dimensional image HDU of a FITS stream. Row 0 is the
 * first FITS row. The physical values (BSCALE and BZERO applied, BLANK pixels NaN) are kept, and
 * the grey levels are recomputed from them whenever the scale method or the cut levels change.
 * Scale methods: 0 linear, 1 log, 2 square root, 3 square, 4 histogram equalization, 5 asinh.
 */
public class FITSImage extends BufferedImage
{
    public FITSImage(final InputStream in) throws FitsException, IOException {
        // HDUs are read in order, and the first ImageHDU with exactly two axes is used.
        this(findImageHDU(new Fits(in)));
    }

    protected FITSImage(final ImageHDU hdu) throws FitsException {
        // getAxes lists NAXIS2 (rows) first, then NAXIS1 (columns).
        super(hdu.getAxes()[1], hdu.getAxes()[0], TYPE_BYTE_GRAY);
        _hdu = hdu;

        // One row array per FITS row; each row holds width elements of the HDU's primitive type.
        final Object[] rows = (Object[]) hdu.getKernel();
        final Header header = hdu.getHeader();
        final boolean hasBlank = header.containsKey("BLANK");
        // BLANK is compared with the raw value, before BSCALE and BZERO, and only when the key is
        // present.
        final long blank = header.getLongValue("BLANK", 0);
        final double bscale = hdu.getBScale();
        final double bzero = hdu.getBZero();
        final int width = getWidth();

        _data = new double[width * getHeight()];
        _min = Double.MAX_VALUE;
        _max = -Double.MAX_VALUE;
        // _data and the raster share the index y * width + x, so rescale can walk both with one
        // index.
        for(int y = 0; y < rows.length; y++) {
            for(int x = 0; x < width; x++) {
                // BITPIX 8 is unsigned; the other integer types are signed.
                final double raw = (
                    rows[y] instanceof byte[] ?
                        ((byte[]) rows[y])[x] & 0xff : Array.getDouble(rows[y], x)
                );
                final double value = (
                    hasBlank && raw == blank ? Double.NaN : bzero + bscale * raw
                );
                _data[y * width + x] = value;
                // NaN fails both comparisons, so blank pixels never set the range. If every pixel
                // is blank, _min stays above _max.
                if(value < _min) {
                    _min = value;
                }
                if(value > _max) {
                    _max = value;
                }
            }
        }
        // The initial cuts span the full data range; this call also draws the first grey image.
        setCutLevels(_min, _max);
    }

    public ImageHDU getImageHDU() {
        return _hdu;
    }

    /** Smallest physical value, blanks left out. */
    public double getDataMin() {
        return _min;
    }

    /** Largest physical value, blanks left out. */
    public double getDataMax() {
        return _max;
    }

    public void setScaleMethod(final int method) {
        _scaleMethod = method;
        rescale();
    }

    /**
     * Values at or below low show as the darkest level, values at or above high as the brightest.
     */
    public void setCutLevels(final double low, final double high) {
        _low = low;
        _high = high;
        rescale();
    }

    protected static ImageHDU findImageHDU(final Fits fits) throws FitsException, IOException {
        for(BasicHDU hdu = fits.readHDU(); hdu != null; hdu = fits.readHDU()) {
            if(hdu instanceof ImageHDU && hdu.getAxes() != null && hdu.getAxes().length == 2) {
                return (ImageHDU) hdu;
            }
        }
        throw new FitsException("The FITS stream holds no two-dimensional image.");
    }

    /** Writes the grey levels from the physical values; blank pixels are black. */
    protected void rescale() {
        final byte[] grey = ((DataBufferByte) getRaster().getDataBuffer()).getData();
        final double[] cdf = new double[HIST_BINS];
        // Histogram equalization first counts non-blank pixels into 4096 bins by normalized value.
        // It then turns the counts into a running total, so each bin holds the number of pixels at
        // or below it.
        if(_scaleMethod == 4) {
            for(int i = 0; i < _data.length; i++) {
                if(!Double.isNaN(_data[i])) {
                    // normalize returns zero to one, so the bin is 0 to 4095.
                    cdf[(int) (normalize(_data[i]) * (HIST_BINS - 1))]++;
                }
            }
            for(int b = 1; b < HIST_BINS; b++) {
                cdf[b] += cdf[b - 1];
            }
        }

        for(int i = 0; i < _data.length; i++) {
            double v = normalize(_data[i]);
            switch(_scaleMethod) {
              case 1:
                // Maps 0 to 0 and 1 to 1, lifting faint values: 0.5 gives log(501)/log(1001),
                // about 0.90.
                v = Math.log(1.0 + 1000.0 * v) / Math.log(1001.0);
                break;
              case 2:
                v = Math.sqrt(v);
                break;
              case 3:
                v = v * v;
                break;
              case 4:
                // A pixel's level is the fraction of pixels in its bin or below, so the levels
                // spread evenly.
                v = cdf[(int) (v * (HIST_BINS - 1))] / cdf[HIST_BINS - 1];
                break;
              case 5:
                // Dividing by asinh(10) keeps 1 at 1: 0.5 gives asinh(5)/asinh(10), about 0.77.
                // Method 0 and any unlisted number leave v linear.
                v = asinh(10.0 * v) / asinh(10.0);
                break;
            }
            // Levels above 127 become negative bytes; the gray raster reads them as unsigned, so
            // 255 is white.
            grey[i] = Double.isNaN(_data[i]) ? 0 : (byte) Math.round(255.0 * v);
        }
    }

    /** The value's place between the cut levels, from 0 to 1. */
    protected double normalize(final double value) {
        // When high is not above low, every pixel maps to 0. Otherwise, with low 10 and high 20,
        // value 15 gives 0.5 and 25 clamps to 1.
        final double t = _high > _low ? (value - _low) / (_high - _low) : 0.0;
        return Math.min(1.0, Math.max(0.0, t));
    }

    protected static double asinh(final double x) {
        return Math.log(x + Math.sqrt(x * x + 1.0));
    }

    protected static final int HIST_BINS = 4096;

    protected ImageHDU _hdu;

    /** Physical values, row by row from the first FITS row. */
    protected double[] _data;

    protected double _min;
    protected double _max;
    protected double _low;
    protected double _high;
    protected int _scaleMethod;
}

/*
 * Stand-in for jsky.coords.WCSTransform (an outside library that no registry serves).
 * Only the members that the project calls: sky <-> image conversion with the gnomonic (TAN)
 * projection, from the FITS header values CRVAL, CRPIX and CDELT (no rotation).
 * Image coordinates are raster coordinates of the source image (FITS pixel - 0.5): source pixel i
 * spans [i, i + 1), so its centre is at i + 0.5.
 */
package jsky.coords;

import java.awt.geom.Point2D;

public class WCSTransform {

    /**
     * @param crval1 RA of the reference pixel (degrees)
     * @param crval2 Dec of the reference pixel (degrees)
     * @param crpix1 reference pixel along x (1-based, as in the FITS header)
     * @param crpix2 reference pixel along y (1-based, as in the FITS header)
     * @param cdelt1 degrees per pixel along x (negative when RA grows to the left)
     * @param cdelt2 degrees per pixel along y
     */
    public WCSTransform(double crval1, double crval2, double crpix1, double crpix2,
                        double cdelt1, double cdelt2) {
        _ra0 = Math.toRadians(crval1);
        _dec0 = Math.toRadians(crval2);
        _crpix1 = crpix1;
        _crpix2 = crpix2;
        _cdelt1 = cdelt1;
        _cdelt2 = cdelt2;
    }

    /**
     * Converts RA/Dec (degrees) in place to raster coordinates (FITS pixel - 0.5). With
     * isDistance the point is a pair of sky distances (degrees) turned into pixel distances.
     */
    public void worldToImageCoords(Point2D.Double p, boolean isDistance) {
        if (isDistance) {
            p.setLocation(p.x / Math.abs(_cdelt1), p.y / Math.abs(_cdelt2));
            return;
        }
        double ra = Math.toRadians(p.x);
        double dec = Math.toRadians(p.y);
        double cosc = Math.sin(_dec0) * Math.sin(dec)
            + Math.cos(_dec0) * Math.cos(dec) * Math.cos(ra - _ra0);
        if (cosc <= 0.0) {
            throw new IllegalArgumentException("Point (" + p.x + ", " + p.y
                                               + ") is not on the projected hemisphere");
        }
        double xi = Math.cos(dec) * Math.sin(ra - _ra0) / cosc;
        double eta = (Math.cos(_dec0) * Math.sin(dec)
                      - Math.sin(_dec0) * Math.cos(dec) * Math.cos(ra - _ra0)) / cosc;
        p.setLocation(Math.toDegrees(xi) / _cdelt1 + _crpix1 - 0.5,
                      Math.toDegrees(eta) / _cdelt2 + _crpix2 - 0.5);
    }

    /**
     * Converts raster coordinates (FITS pixel - 0.5) in place to RA/Dec (degrees). With
     * isDistance the point is a pair of pixel distances turned into sky distances (degrees).
     */
    public void imageToWorldCoords(Point2D.Double p, boolean isDistance) {
        if (isDistance) {
            p.setLocation(p.x * Math.abs(_cdelt1), p.y * Math.abs(_cdelt2));
            return;
        }
        double xi = Math.toRadians((p.x + 0.5 - _crpix1) * _cdelt1);
        double eta = Math.toRadians((p.y + 0.5 - _crpix2) * _cdelt2);
        double denom = Math.cos(_dec0) - eta * Math.sin(_dec0);
        double ra = _ra0 + Math.atan2(xi, denom);
        double dec = Math.atan2(Math.sin(_dec0) + eta * Math.cos(_dec0),
                                Math.sqrt(xi * xi + denom * denom));
        double raDeg = Math.toDegrees(ra) % 360.0;
        if (raDeg < 0.0) {
            raDeg += 360.0;
        }
        p.setLocation(raDeg, Math.toDegrees(dec));
    }

    protected double _ra0;
    protected double _dec0;
    protected double _crpix1;
    protected double _crpix2;
    protected double _cdelt1;
    protected double _cdelt2;
}

/*
 * Stand-in for the VO services the programs reach over HTTP: a registry, cone searches, a SIAP
 * image service with its images and the CAS SQL service. One small HTTP server on 127.0.0.1, fed
 * by the catalogue voservices-catalog.txt (objID, ra, dec, r magnitude, class) beside this file.
 * Usage: java -cp "target/classes:target/lib/*" VOServices [port]   (default 8090)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jsky.coords.WCSTransform;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.util.FitsOutputStream;

public class VOServices {
    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8090;
        String base = "http://127.0.0.1:" + start(port).getAddress().getPort();
        System.out.println("VO services stand-in at " + base
                           + " (catalogue around RA 185.0, Dec 15.0). Start the programs with:");
        System.out.println("-DREGISTRY_URL=" + base + "/registry -DCAS_URL='" + base + CAS_PATH + "?'");
    }

    /**
     * Loads the catalogue, makes the images and the database, then serves on port (0: a free
     * one). Stop the returned server with stop(0).
     */
    public static HttpServer start(int port) throws Exception {
        final VOServices services = new VOServices();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        services._base = "http://127.0.0.1:" + server.getAddress().getPort();
        services.load();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                services.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    //
    // Protected methods.
    //

    protected void load() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(
            VOServices.class.getResourceAsStream("/voservices-catalog.txt"), "UTF-8"));
        _names = in.readLine().split("\t");
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().length() > 0) {
                _rows.add(line.split("\t"));
            }
        }
        in.close();

        // Identifiers keep the case they are written with but match in any case, as on the CAS.
        _db = DriverManager.getConnection("jdbc:h2:mem:voservices" + _base.hashCode()
                                          + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // PhotoObj here has only these five columns, and the object class is text; the SDSS
        // PhotoObj table has many more columns and gives the class as the integer type.
        _db.createStatement().execute("create table PhotoObj (objID bigint, ra double precision, "
                                      + "dec double precision, r double precision, class varchar(16))");
        PreparedStatement insert = _db.prepareStatement("insert into PhotoObj values (?, ?, ?, ?, ?)");
        for (int i = 0; i < _rows.size(); i++) {
            String[] row = (String[]) _rows.get(i);
            insert.setLong(1, Long.parseLong(row[0]));
            insert.setDouble(2, Double.parseDouble(row[1]));
            insert.setDouble(3, Double.parseDouble(row[2]));
            insert.setDouble(4, Double.parseDouble(row[3]));
            insert.setString(5, row[4]);
            insert.executeUpdate();
        }

        for (int i = 0; i < IMAGE_NAMES.length; i++) {
            _images.put(IMAGE_NAMES[i] + ".fits", makeImage(IMAGE_CENTERS[i][0], IMAGE_CENTERS[i][1]));
        }
    }

    /**
     * A float image with noise and the catalogue's objects drawn as Gaussians where the TAN WCS
     * of its header puts them (data row 0 = FITS row 1, spanning raster y [0, 1)), each measured
     * from the pixel centres.
     */
    protected byte[] makeImage(double ra, double dec) throws Exception {
        WCSTransform wcs = new WCSTransform(ra, dec, CRPIX, CRPIX, -CDELT, CDELT);
        float[][] pixels = new float[NAXIS][NAXIS];
        Random random = new Random(17);
        for (int y = 0; y < NAXIS; y++) {
            for (int x = 0; x < NAXIS; x++) {
                pixels[y][x] = (float) (100.0 + 3.0 * random.nextGaussian());
            }
        }
        for (int i = 0; i < _rows.size(); i++) {
            String[] row = (String[]) _rows.get(i);
            Point2D.Double p = new Point2D.Double(Double.parseDouble(row[1]), Double.parseDouble(row[2]));
            wcs.worldToImageCoords(p, false);
            double peak = 5000.0 * Math.pow(10.0, -0.4 * (Double.parseDouble(row[3]) - 15.0));
            double sigma = "GALAXY".equals(row[4]) ? 3.0 : 1.2;
            for (int y = (int) Math.max(0, p.y - 4 * sigma); y < Math.min(NAXIS, p.y + 4 * sigma); y++) {
                for (int x = (int) Math.max(0, p.x - 4 * sigma); x < Math.min(NAXIS, p.x + 4 * sigma); x++) {
                    double r2 = (x + 0.5 - p.x) * (x + 0.5 - p.x) + (y + 0.5 - p.y) * (y + 0.5 - p.y);
                    pixels[y][x] += (float) (peak * Math.exp(-r2 / (2 * sigma * sigma)));
                }
            }
        }

        BasicHDU hdu = Fits.makeHDU(pixels);
        hdu.addValue("CTYPE1", "RA---TAN", "gnomonic projection");
        hdu.addValue("CTYPE2", "DEC--TAN", "gnomonic projection");
        hdu.addValue("CRVAL1", ra, "RA of the reference pixel [deg]");
        hdu.addValue("CRVAL2", dec, "Dec of the reference pixel [deg]");
        hdu.addValue("CRPIX1", CRPIX, "reference pixel");
        hdu.addValue("CRPIX2", CRPIX, "reference pixel");
        hdu.addValue("CDELT1", -CDELT, "[deg/pixel]");
        hdu.addValue("CDELT2", CDELT, "[deg/pixel]");
        Fits fits = new Fits();
        fits.addHDU(hdu);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FitsOutputStream out = new FitsOutputStream(bytes);
        fits.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map params = new HashMap();
        String query = exchange.getRequestURI().getRawQuery();
        String[] pairs = (query == null) ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                params.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }

        int status = 200;
        String type = "text/xml; charset=UTF-8";
        byte[] body;
        try {
            if (path.equals("/registry")) {
                body = registry();
            } else if (path.equals("/cone")) {
                body = cone(params);
            } else if (path.equals("/siap")) {
                body = siap(params);
            } else if (path.equals(CAS_PATH)) {
                // The SQL goes to an in-memory H2 database rather than SQL Server, so T-SQL-only
                // syntax and SkyServer functions such as fGetNearbyObjEq fail here and come back
                // as a 500.
                body = cas((String) params.get("sqlcmd"));
            } else if (path.startsWith("/images/") && _images.containsKey(path.substring(8))) {
                body = (byte[]) _images.get(path.substring(8));
                type = "image/fits";
            } else {
                status = 404;
                type = "text/plain";
                body = ("Not found: " + path).getBytes("UTF-8");
            }
        } catch (Exception e) {
            status = 500;
            type = "text/plain";
            body = e.toString().getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    protected byte[] registry() throws IOException {
        List rows = new ArrayList();
        // Every request gets the same three services, whatever it asks. A real registry search
        // returns only the records that match its query.
        rows.add(new String[] {"StandInCone", "ConeSearch", _base + "/cone?"});
        rows.add(new String[] {"StandInStars", "ConeSearch", _base + "/cone?CLASS=STAR&"});
        rows.add(new String[] {"StandInImages", "SIAP", _base + "/siap?"});
        return toVOTable(new String[] {"title", "serviceType", "accessURL"},
                         new String[] {"char", "char", "char"}, new String[3], rows);
    }

    /**
     * The catalogue rows within SR degrees (great-circle distance) of RA, DEC, of class CLASS
     * when given.
     */
    protected byte[] cone(Map params) throws IOException {
        // A missing RA, DEC or SR makes parseDouble throw, and handle answers with a 500 and plain
        // text. A Cone Search service instead reports errors in a VOTable with an INFO or PARAM
        // named Error.
        double ra = Math.toRadians(Double.parseDouble((String) params.get("RA")));
        double dec = Math.toRadians(Double.parseDouble((String) params.get("DEC")));
        double sr = Double.parseDouble((String) params.get("SR"));
        String wanted = (String) params.get("CLASS");
        List rows = new ArrayList();
        for (int i = 0; i < _rows.size(); i++) {
            String[] row = (String[]) _rows.get(i);
            double ra2 = Math.toRadians(Double.parseDouble(row[1]));
            double dec2 = Math.toRadians(Double.parseDouble(row[2]));
            double a = Math.pow(Math.sin((dec2 - dec) / 2), 2)
                + Math.cos(dec) * Math.cos(dec2) * Math.pow(Math.sin((ra2 - ra) / 2), 2);
            if ((Math.toDegrees(2 * Math.asin(Math.sqrt(a))) <= sr)
                && ((wanted == null) || wanted.equals(row[4]))) {
                rows.add(row);
            }
        }
        return toVOTable(_names, CATALOG_TYPES, CATALOG_UCDS, rows);
    }

    /**
     * The images whose footprint overlaps the SIZE box (one width, or width,height in degrees)
     * centred on POS.
     */
    protected byte[] siap(Map params) throws IOException {
        // FORMAT is never read, so FORMAT=METADATA still lists images instead of returning only
        // the field descriptions as SIAP does. A missing POS or SIZE gives a 500 with plain text,
        // where SIAP answers with a VOTable whose QUERY_STATUS INFO says ERROR.
        String[] pos = ((String) params.get("POS")).split(",");
        String[] size = ((String) params.get("SIZE")).split(",");
        double ra = Double.parseDouble(pos[0]);
        double dec = Double.parseDouble(pos[1]);
        double width = Double.parseDouble(size[0]);
        double height = (size.length > 1) ? Double.parseDouble(size[1]) : width;
        List rows = new ArrayList();
        for (int i = 0; i < IMAGE_NAMES.length; i++) {
            double dRA = Math.abs(((ra - IMAGE_CENTERS[i][0] + 540.0) % 360.0) - 180.0)
                * Math.cos(Math.toRadians(dec));
            double dDec = Math.abs(dec - IMAGE_CENTERS[i][1]);
            if ((dRA < (width + NAXIS * CDELT) / 2) && (dDec < (height + NAXIS * CDELT) / 2)) {
                rows.add(new String[] {IMAGE_NAMES[i], "" + IMAGE_CENTERS[i][0], "" + IMAGE_CENTERS[i][1],
                                       NAXIS + " " + NAXIS, "image/fits",
                                       _base + "/images/" + IMAGE_NAMES[i] + ".fits"});
            }
        }
        return toVOTable(new String[] {"title", "ra", "dec", "naxis", "format", "url"},
                         new String[] {"char", "double", "double", "char", "char", "char"},
                         new String[] {"VOX:Image_Title", "POS_EQ_RA_MAIN", "POS_EQ_DEC_MAIN",
                                       "VOX:Image_Naxis", "VOX:Image_Format", "VOX:Image_AccessReference"},
                         rows);
    }

    /**
     * Runs the SQL as given; an SQL error reaches handle and answers 500.
     */
    protected byte[] cas(String sql) throws Exception {
        ResultSet result = _db.createStatement().executeQuery(sql);
        ResultSetMetaData meta = result.getMetaData();
        int count = meta.getColumnCount();
        String[] names = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = meta.getColumnLabel(i + 1);
            int sqlType = meta.getColumnType(i + 1);
            types[i] = (sqlType == Types.BIGINT) ? "long"
                : (sqlType == Types.INTEGER || sqlType == Types.SMALLINT) ? "int"
                : (sqlType == Types.DOUBLE || sqlType == Types.REAL || sqlType == Types.FLOAT
                   || sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) ? "double" : "char";
        }
        List rows = new ArrayList();
        while (result.next()) {
            String[] row = new String[count];
            for (int i = 0; i < count; i++) {
                row[i] = result.getString(i + 1);
            }
            rows.add(row);
        }
        result.close();
        return toVOTable(names, types, new String[count], rows);
    }

    protected static byte[] toVOTable(String[] names, String[] types, String[] ucds, List rows)
        throws IOException {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<VOTABLE><RESOURCE><TABLE>\n");
        for (int i = 0; i < names.length; i++) {
            xml.append("<FIELD name=\"" + escape(names[i]) + "\" datatype=\"" + types[i] + "\""
                       + ("char".equals(types[i]) ? " arraysize=\"*\"" : "")
                       + ((ucds[i] != null) ? " ucd=\"" + ucds[i] + "\"" : "") + "/>\n");
        }
        xml.append("<DATA><TABLEDATA>\n");
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.get(i);
            xml.append("<TR>");
            for (int j = 0; j < row.length; j++) {
                xml.append("<TD>" + escape(row[j]) + "</TD>");
            }
            xml.append("</TR>\n");
        }
        xml.append("</TABLEDATA></DATA></TABLE></RESOURCE></VOTABLE>\n");
        return xml.toString().getBytes("UTF-8");
    }

    protected static String escape(String s) {
        return (s == null) ? "" : s.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
            .replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data.
    ///////////////////////////////////////////////////////////////////////////

    public static final String CAS_PATH = "/CasService/ws_v1_0/CasService.asmx/GetVoTable";

    protected static final String[] CATALOG_TYPES = {"long", "double", "double", "double", "char"};
    protected static final String[] CATALOG_UCDS =
        {"ID_MAIN", "POS_EQ_RA_MAIN", "POS_EQ_DEC_MAIN", "PHOT_SDSS_R", "CLASS_OBJECT"};

    // Two fields of NAXIS x NAXIS pixels that overlap in part.
    protected static final String[] IMAGE_NAMES = {"field1", "field2"};
    protected static final double[][] IMAGE_CENTERS = {{184.985, 15.0}, {185.015, 15.005}};
    protected static final int NAXIS = 200;
    protected static final double CRPIX = 100.5;
    protected static final double CDELT = 0.0004;

    protected String _base;
    protected String[] _names;
    protected List _rows = new ArrayList();
    protected Connection _db;
    protected Map _images = new HashMap();
}

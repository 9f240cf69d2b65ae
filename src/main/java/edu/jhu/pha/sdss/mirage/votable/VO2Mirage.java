/*
 * Parses the VOTable once at construction through VOTWrap, then builds each requested table as
 * text in memory. The text is a header line of field names and one line per TR, with cells joined
 * by tabs. Resource and table are indexes passed on to VOTWrap. The whole table is built before
 * its stream is returned.
 */
package edu.jhu.pha.sdss.mirage.votable;

import edu.jhu.pha.ivoa.VOTWrap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Converts the tables of a VOTable into Mirage data files: a line of tab-separated field names,
 * then one line of tab-separated values per row.
 */
public class VO2Mirage {
    public VO2Mirage(InputStream in) throws Exception {
        _votable = VOTWrap.createVOTable(in);
    }

    public int getResourceCount() {
        return _votable.getResourceCount();
    }

    public int getTableCount(int resource) {
        return _votable.getResource(resource).getTableCount();
    }

    /**
     * The table as UTF-8 Mirage data. Fields are named by name, else by ID. Tabs and line breaks
     * inside a value become spaces.
     */
    public InputStream getMirageData(int resource, int table) {
        VOTWrap.Table votTable = _votable.getResource(resource).getTable(table);
        StringBuffer buf = new StringBuffer();
        VOTWrap.Field[] fields = votTable.getFields();
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            // The ID is used only when getName returns null.
            appendValue(buf, i, (name != null) ? name : fields[i].getID());
        }
        buf.append('\n');

        VOTWrap.TableData data = votTable.getTableData();
        // With no table data, only the header line is written.
        VOTWrap.TR[] rows = (data == null) ? new VOTWrap.TR[0] : data.getTRs();
        for (int row = 0; row < rows.length; row++) {
            VOTWrap.TD[] cells = rows[row].getTDs();
            // Each row writes as many cells as it has TDs, whatever the field count.
            for (int i = 0; i < cells.length; i++) {
                appendValue(buf, i, cells[i].getPCDATA());
            }
            buf.append('\n');
        }

        return new ByteArrayInputStream(buf.toString().getBytes(Charset.forName("UTF-8")));
    }

    protected static void appendValue(StringBuffer buf, int column, String value) {
        if (column > 0) {
            // A tab goes before every value but the first, so lines have no trailing tab.
            buf.append('\t');
        }
        // Each tab, CR or LF becomes one space, so "x\r\ny" becomes "x  y" with two spaces and
        // "b\tc" becomes "b c".
        buf.append(value.replaceAll("[\t\r\n]", " "));
    }

    protected VOTWrap.VOTable _votable;
}

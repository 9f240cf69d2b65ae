/*
 * Checks VOTWrap's parser. parse turns a string into UTF-8 bytes for createVOTable. One test walks
 * a parsed document from resource to table to field and then asks for a table past the end. The
 * other expects an exception for XML whose root is not a VOTABLE.
 */
package edu.jhu.pha.ivoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class VOTWrapTest {
    static VOTWrap.VOTable parse(String xml) throws Exception {
        return VOTWrap.createVOTable(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void indexOutOfRangeNamesTheValidRange() throws Exception {
        // The DOCTYPE's DTD must not be fetched.
        VOTWrap.Resource resource = parse("<?xml version=\"1.0\"?><!DOCTYPE VOTABLE SYSTEM "
                + "\"http://127.0.0.1:9/VOTable.dtd\"><VOTABLE xmlns=\"http://www.ivoa.net/xml/VOTable/v1.1\">"
                + "<RESOURCE><TABLE><FIELD name=\"ra\"/></TABLE></RESOURCE></VOTABLE>").getResource(0);
        assertEquals("ra", resource.getTable(0).getField(0).getName());
        try {
            resource.getTable(1);
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            // With one table the valid range is [0, 0], so index 1 must fail, and the message
            // names the bad index and both bounds.
            assertEquals("Table index 1 out of bounds [0, 0]", e.getMessage());
        }
    }

    @Test(expected = Exception.class)
    public void otherXMLIsNoVOTable() throws Exception {
        parse("<html><body/></html>");
    }
}

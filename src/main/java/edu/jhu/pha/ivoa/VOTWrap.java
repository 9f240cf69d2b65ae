/*
 * Wraps a VOTable parser behind small interfaces: document, nested resources, tables, fields and
 * string cells. Callers walk VOTable to Resource to Table, then read Field metadata to find
 * columns and TableData to TR to TD for cell text. createVOTable is the only place that names the
 * underlying parser.
 */
package edu.jhu.pha.ivoa;

import java.io.InputStream;

import VOTableUtil.Votable;

/**
 * Library-neutral view of a VOTable: the interfaces that JAVOTWrap implements, and the factory
 * that parses a stream into one.
 */
public class VOTWrap {
    /**
     * Parses a VOTable document. A stream that is not a VOTable throws.
     */
    public static VOTWrap.VOTable createVOTable(InputStream in) throws Exception {
        // The whole stream is parsed here. The caller still owns it and must close it, as
        // WSRetrievalChooser does.
        return new JAVOTWrap.JAVOTVOTable(new Votable(in));
    }

    /**
     * Index getters throw IllegalArgumentException for an index outside zero to the matching count
     * minus one.
     */
    public interface VOTable {
        public String getDescription();
        public Resource[] getResources();
        public Resource getResource(int index) throws IllegalArgumentException;
        public int getResourceCount();
    }

    /**
     * A resource holds tables and may itself hold nested resources.
     */
    public interface Resource {
        public String getDescription();
        public String getID();
        public String getName();
        public Resource[] getResources();
        public Resource getResource(int index) throws IllegalArgumentException;
        public int getResourceCount();
        public String getType();
        public Table[] getTables();
        public Table getTable(int index) throws IllegalArgumentException;
        public int getTableCount();
    }

    public interface Table {
        public String getDescription();
        public Field[] getFields();
        public Field getField(int index) throws IllegalArgumentException;
        public int getFieldCount();
        public String getID();
        public String getName();
        public String getRef();
        /** The rows, or null when the table has no TABLEDATA. */
        public TableData getTableData();
    }

    public interface Field {
        public String getArraySize();
        public String getDataType();
        public String getDescription();
        public String getID();
        public String getName();
        public String getPrecision();
        public String getRef();
        public String getType();
        public String getUCD();
        public String getUnit();
        public String getWidth();
    }

    /**
     * Rows in document order; each TR holds one TD per field, in field order.
     */
    public interface TableData {
        public TR[] getTRs();
        public TR getTR(int index) throws IllegalArgumentException;
        public int getTRCount();
    }

    public interface TR {
        public TD[] getTDs();
        public TD getTD(int index) throws IllegalArgumentException;
        public int getTDCount();
    }

    /**
     * getPCDATA is the cell's raw text; callers trim it before comparing or parsing.
     */
    public interface TD {
        public String getPCDATA();
        public String getRef();
    }
}

/*
 * Adapts the VOTableUtil object tree (votable, resources, tables, fields, table data, rows, cells)
 * to the VOTWrap interfaces, with one wrapper class per node type. Each wrapper holds its node,
 * forwards attribute getters to it unchanged, and builds fresh child wrappers on every call.
 * Children come either one at a time by index, after a range check, or all at once through the
 * static Vector-to-array helpers at the end. A shared base constructor rejects null nodes. Callers
 * start from JAVOTVOTable and walk down through resources, tables, fields, table data, rows and
 * cells.
 */
package edu.jhu.pha.ivoa;

import VOTableUtil.Data;
import VOTableUtil.Field;
import VOTableUtil.Resource;
import VOTableUtil.Table;
import VOTableUtil.Tabledata;
import VOTableUtil.Td;
import VOTableUtil.Tr;
import VOTableUtil.Votable;

import java.util.Vector;

/**
 * Only a container for the nested wrapper classes and static helpers; it holds no instance state
 * of its own.
 */
class JAVOTWrap {
    ///////////////////////////////////////////////////////////////////////////
    // JAVOTVOTable methods.
    ///////////////////////////////////////////////////////////////////////////

    public static class JAVOTVOTable extends JAVOTWrapClass implements VOTWrap.VOTable {
        /**
         * super runs the null check before _votable is assigned, so a null Votable throws
         * IllegalArgumentException and no wrapper is produced.
         */
        public JAVOTVOTable(Votable votable) throws IllegalArgumentException {
            super(votable, "Votable");
            _votable = votable;
        }

        /***********************************************************************
         * public java.lang.String getDescription()
         *
         **********************************************************************/
        public String getDescription() {
            // Passes the library's description through unchanged, null included.
            return _votable.getDescription();
        }


        /***********************************************************************
         * public java.util.Vector getResource()
         *
         **********************************************************************/
        public VOTWrap.Resource[] getResources() {
            // Converts the library's Vector of Resource nodes; a null Vector gives an empty array
            // rather than null.
            return JAVOTWrap.getResources(_votable.getResource());
        }

        /***********************************************************************
         * public Resource  getResourceAt(int index)
         *
         **********************************************************************/
        public VOTWrap.Resource getResource(int index) throws IllegalArgumentException {
            // Valid indexes run from 0 to count-1. With no resources the upper bound is -1, so
            // every index fails, and index 0 reports "[0, -1]".
            if ((index >= 0) && (index <= getResourceCount() - 1)) {
                return new JAVOTResource(_votable.getResourceAt(index));
            } else {
                // The thrown type is an ArrayIndexOutOfBoundsException subclass, which is
                // unchecked and not an IllegalArgumentException, so a catch for the declared type
                // does not intercept it.
                throw new JAVOTWrapIndexOutOfBoundsException("Resource", index, getResourceCount() - 1);
            }
        }

        /***********************************************************************
         * public int getResourceCount()
         *
         **********************************************************************/
        public int getResourceCount() {
            // The count is read from the library node on every call, so the bounds check in
            // getResource uses the current count each time.
            return _votable.getResourceCount();
        }

        /**
         * Set once in the constructor; it is non-null from then on because the base constructor
         * rejected null.
         */
        protected Votable _votable;
    }

    /**
     * Returns a constant revision marker string and touches no wrapper state.
     */
    public static String revision() {
        return "$Revision: 1.1 $";
    }

    ///////////////////////////////////////////////////////////////////////////
    // JAVOTResource methods.
    ///////////////////////////////////////////////////////////////////////////

    protected static class JAVOTResource extends JAVOTWrapClass implements VOTWrap.Resource {
        /**
         * Resources can nest, so this one class wraps both top-level resources and child
         * resources, with the same null rejection as the other wrappers.
         */
        public JAVOTResource(Resource resource) throws IllegalArgumentException {
            super(resource, "Resource");
            _resource = resource;
        }

        /***********************************************************************
         * public java.lang.String getDescription()
         *
         **********************************************************************/
        public String getDescription() {
            return _resource.getDescription();
        }

        /***********************************************************************
         * public java.lang.String getID()
         *
         **********************************************************************/
        public String getID() {
            // Maps getID onto the library's getId spelling; the value itself is not changed.
            return _resource.getId();
        }


        /***********************************************************************
         * public java.lang.String getName()
         *
         **********************************************************************/
        public String getName() {
            return _resource.getName();
        }


        /***********************************************************************
         * public java.util.Vector getResource()
         *
         **********************************************************************/
        public VOTWrap.Resource[] getResources() {
            // Child resources of this resource go through the same helper the votable uses, so a
            // null Vector again gives an empty array.
            return JAVOTWrap.getResources(_resource.getResource());
        }

        /***********************************************************************
         * public Resource  getResourceAt(int index)
         *
         **********************************************************************/
        public VOTWrap.Resource getResource(int index) throws IllegalArgumentException {
            // Same bounds rule as the votable's getResource. A new wrapper is built on each call,
            // so two calls with one index return distinct but equivalent objects.
            if ((index >= 0) && (index <= getResourceCount() - 1)) {
                return new JAVOTResource(_resource.getResourceAt(index));
            } else {
                throw new JAVOTWrapIndexOutOfBoundsException("Resource", index, getResourceCount() - 1);
            }
        }

        /***********************************************************************
         * public int getResourceCount()
         *
         **********************************************************************/
        public int getResourceCount() {
            return _resource.getResourceCount();
        }

        /***********************************************************************
         * public java.lang.String getType()
         *
         **********************************************************************/
        public String getType() {
            // The type attribute is returned as the raw string; no check against allowed values is
            // made here.
            return _resource.getType();
        }


        /***********************************************************************
         * public java.util.Vector getTable()
         *
         **********************************************************************/
        public VOTWrap.Table[] getTables() {
            // Tables of this resource are converted all at once; a null Vector from the library
            // yields an empty array.
            return JAVOTWrap.getTables(_resource.getTable());
        }

        /***********************************************************************
         * public Table  getTableAt(int index)
         *
         **********************************************************************/
        public VOTWrap.Table getTable(int index) throws IllegalArgumentException {
            // Bounded by getTableCount; for a resource with 2 tables, index 2 fails with "Table
            // index 2 out of bounds [0, 1]".
            if ((index >= 0) && (index <= getTableCount() - 1)) {
                return new JAVOTTable(_resource.getTableAt(index));
            } else {
                throw new JAVOTWrapIndexOutOfBoundsException("Table", index, getTableCount() - 1);
            }
        }

        /***********************************************************************
         * public int getTableCount()
         *
         **********************************************************************/
        public int getTableCount() {
            return _resource.getTableCount();
        }


        protected Resource _resource;
    }

    ///////////////////////////////////////////////////////////////////////////
    // JAVOTTable methods.
    ///////////////////////////////////////////////////////////////////////////

    protected static class JAVOTTable extends JAVOTWrapClass implements VOTWrap.Table {
        /**
         * Rejects a null Table through the base constructor before storing it.
         */
        public JAVOTTable(Table table) throws IllegalArgumentException {
            super(table, "Table");
            _table = table;
        }

        /***********************************************************************
         * public java.lang.String getDescription()
         *
         **********************************************************************/
        public String getDescription() {
            return _table.getDescription();
        }


        /***********************************************************************
         * public java.util.Vector getField()
         *
         **********************************************************************/
        public VOTWrap.Field[] getFields() {
            // All FIELD descriptors are wrapped in library order, so position i here matches
            // position i in getField(i).
            return JAVOTWrap.getFields(_table.getField());
        }

        /***********************************************************************
         * public Field getFieldAt(int index)
         *
         **********************************************************************/
        public VOTWrap.Field getField(int index) throws IllegalArgumentException {
            // Field indexes follow the same 0 to count-1 rule, checked against getFieldCount on
            // each call.
            if ((index >= 0) && (index <= getFieldCount() - 1)) {
                return new JAVOTField(_table.getFieldAt(index));
            } else {
                throw new JAVOTWrapIndexOutOfBoundsException("Field", index, getFieldCount() - 1);
            }
        }

        /***********************************************************************
         * public int   getFieldCount()
         *
         **********************************************************************/
        public int getFieldCount() {
            return _table.getFieldCount();
        }

        /***********************************************************************
         * public java.lang.String getId()
         *
         **********************************************************************/
        public String getID() {
            // Maps getID onto the library's getId spelling.
            return _table.getId();
        }


        /***********************************************************************
         * public java.lang.String getName()
         *
         **********************************************************************/
        public String getName() {
            return _table.getName();
        }

        /***********************************************************************
         * public java.lang.String getRef()
         *
         **********************************************************************/
        public String getRef() {
            // The ref attribute passes through unchanged; it is not resolved to another table
            // here.
            return _table.getRef();
        }

        /***********************************************************************
         * Wraps the table's TABLEDATA, or returns null if there is none.
         *
         **********************************************************************/
        public VOTWrap.TableData getTableData() {
            VOTWrap.TableData result = null;
            // hasData is checked before getData is called. Even then the data may be null or use a
            // serialization other than TABLEDATA, and in both cases the result stays null, so
            // callers must check for null before reading rows.
            if (_table.hasData()) {
                Data data = _table.getData();
                if ((data != null) && data.isTabledata()) {
                    // Only the TABLEDATA form is wrapped; other forms are never converted here.
                    result = new JAVOTTableData(data.getTabledata());
                }
            }
            return result;
        }


        /**
         * Set once in the constructor and non-null after it.
         */
        protected Table _table;
    }

    ////////////////////////////////////////////////////////////////////////////
    // JAVOTField methods.
    ///////////////////////////////////////////////////////////////////////////

    protected static class JAVOTField extends JAVOTWrapClass implements VOTWrap.Field {
        /**
         * A null Field is rejected before _field is set, matching the other wrappers.
         */
        public JAVOTField(Field field) throws IllegalArgumentException {
            super(field, "Field");
            _field = field;
        }

        /***********************************************************************
         * public java.lang.String getArraysize()
         *
         **********************************************************************/
        public String getArraySize() {
            // Array size is returned as the library's raw string, with no parsing into numbers.
            return _field.getArraysize();
        }



        /***********************************************************************
         * public java.lang.String getDatatype()
         *
         **********************************************************************/
        public String getDataType() {
            // The datatype string is forwarded unchanged; the cell values in JAVOTTD are not
            // converted according to it.
            return _field.getDatatype();
        }


        /***********************************************************************
         * public java.lang.String getDescription()
         *
         **********************************************************************/
        public String getDescription() {
            return _field.getDescription();
        }


        /***********************************************************************
         * public java.lang.String getId()
         *
         **********************************************************************/
        public String getID() {
            return _field.getId();
        }

        /***********************************************************************
         * public java.lang.String getName()
         *
         **********************************************************************/
        public String getName() {
            return _field.getName();
        }

        /***********************************************************************
         * public java.lang.String getPrecision()
         *
         **********************************************************************/
        public String getPrecision() {
            // Precision, like width and array size, stays a string exactly as the library holds
            // it.
            return _field.getPrecision();
        }

        /***********************************************************************
         * public java.lang.String getRef()
         *
         **********************************************************************/
        public String getRef() {
            return _field.getRef();
        }

        /***********************************************************************
         * public java.lang.String getType()
         *
         **********************************************************************/
        public String getType() {
            return _field.getType();
        }

        /***********************************************************************
         * public java.lang.String getUcd()
         *
         **********************************************************************/
        public String getUCD() {
            // Maps getUCD onto the library's getUcd spelling.
            return _field.getUcd();
        }

        /***********************************************************************
         * public java.lang.String getUnit()
         *
         **********************************************************************/
        public String getUnit() {
            return _field.getUnit();
        }

        /***********************************************************************
         * public java.lang.String getWidth()
         *
         **********************************************************************/
        public String getWidth() {
            // Width is forwarded as a string; no numeric check happens here.
            return _field.getWidth();
        }


        protected Field _field;
    }

    ///////////////////////////////////////////////////////////////////////////
    // JAVOTTableData methods.
    ///////////////////////////////////////////////////////////////////////////

    protected static class JAVOTTableData extends JAVOTWrapClass implements VOTWrap.TableData {
        /**
         * The library's Tabledata node is checked for null by the base constructor, with
         * "Tabledata" as the label in the message.
         */
        public JAVOTTableData(Tabledata tableData) throws IllegalArgumentException {
            super(tableData, "Tabledata");
            _tableData = tableData;
        }

        /***********************************************************************
         * public java.util.Vector getTr()
         *
         **********************************************************************/
        public VOTWrap.TR[] getTRs() {
            // Every row is wrapped at once, so this costs one wrapper per row on each call;
            // getTR(index) builds only one.
            return JAVOTWrap.getTRs(_tableData.getTr());
        }

        /***********************************************************************
         * public Tr    getTrAt(int index)
         *
         **********************************************************************/
        public VOTWrap.TR getTR(int index) throws IllegalArgumentException {
            // Row indexes use the same 0 to count-1 check, against getTRCount.
            if ((index >= 0) && (index <= getTRCount() - 1)) {
                return new JAVOTTR(_tableData.getTrAt(index));
            } else {
                throw new JAVOTWrapIndexOutOfBoundsException("TR", index, getTRCount() - 1);
            }
        }

        /***********************************************************************
         * public int   getTrCount()
         *
         **********************************************************************/
        public int getTRCount() {
            // The row count is re-read from the library on each call.
            return _tableData.getTrCount();
        }


        protected Tabledata _tableData;
    }

    ///////////////////////////////////////////////////////////////////////////
    // JAVOTTR methods.
    ///////////////////////////////////////////////////////////////////////////

    protected static class JAVOTTR extends JAVOTWrapClass implements VOTWrap.TR {
        /**
         * A null row is rejected with the label "Tr".
         */
        public JAVOTTR(Tr tr) throws IllegalArgumentException {
            super(tr, "Tr");
            _tr = tr;
        }

        /***********************************************************************
         * public java.util.Vector getTd()
         *
         **********************************************************************/
        public VOTWrap.TD[] getTDs() {
            // A null Vector of cells gives an empty array; otherwise there is one wrapper per
            // cell, in library order.
            return JAVOTWrap.getTDs(_tr.getTd());
        }

        /***********************************************************************
         * public Td    getTdAt(int index)
         *
         **********************************************************************/
        public VOTWrap.TD getTD(int index) throws IllegalArgumentException {
            // For a row of 3 cells, valid indexes are 0 to 2, and index 3 reports "TD index 3 out
            // of bounds [0, 2]".
            if ((index >= 0) && (index <= getTDCount() - 1)) {
                return new JAVOTTD(_tr.getTdAt(index));
            } else {
                throw new JAVOTWrapIndexOutOfBoundsException("TD", index, getTDCount() - 1);
            }
        }

        /***********************************************************************
         * public int   getTdCount()
         *
         **********************************************************************/
        public int getTDCount() {
            return _tr.getTdCount();
        }


        protected Tr _tr;
    }

    ///////////////////////////////////////////////////////////////////////////
    // JAVOTTD methods.
    ///////////////////////////////////////////////////////////////////////////

    protected static class JAVOTTD extends JAVOTWrapClass implements VOTWrap.TD {
        /**
         * A null cell is rejected with the label "Td".
         */
        public JAVOTTD(Td td) throws IllegalArgumentException {
            super(td, "Td");
            _td = td;
        }

        /***********************************************************************
         * public java.lang.String getPCDATA()
         *
         **********************************************************************/
        public String getPCDATA() {
            // The cell text is returned as the raw PCDATA string; any conversion by field datatype
            // happens outside this class.
            return _td.getPCDATA();
        }

        /***********************************************************************
         * public java.lang.String getRef()
         *
         **********************************************************************/
        public String getRef() {
            // The ref attribute passes through unchanged.
            return _td.getRef();
        }


        protected Td _td;
    }

    ///////////////////////////////////////////////////////////////////////////
    // JAVOTWrapClass methods.
    ///////////////////////////////////////////////////////////////////////////

    protected abstract static class JAVOTWrapClass {
        /**
         * Only validates its argument and stores nothing, so each subclass keeps its own typed
         * reference after super returns.
         */
        public JAVOTWrapClass(Object o, String type) throws IllegalArgumentException {
            if (o == null) {
                // The message uses the label the subclass supplies, for example "Trying to wrap
                // null Table".
                throw new IllegalArgumentException("Trying to wrap null " + type);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // JAVOTWrapIndexOutOfBoundsException methods.
    ///////////////////////////////////////////////////////////////////////////

    protected static class JAVOTWrapIndexOutOfBoundsException extends ArrayIndexOutOfBoundsException {
        /**
         * max is the last valid index, count-1. For a 3-row table and index 5 the message reads
         * "TR index 5 out of bounds [0, 2]".
         */
        public JAVOTWrapIndexOutOfBoundsException(String arrayType, int index, int max) {
            super(arrayType + " index " + index + " out of bounds [0, " + max + "]");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Statics.
    ///////////////////////////////////////////////////////////////////////////

    protected static VOTWrap.Field[] getFields(Vector fields) {
        // Starts as an empty array, so a null Vector returns an empty array and never null.
        VOTWrap.Field[] result = new VOTWrap.Field[0];
        if (fields != null) {
            int len = fields.size();
            result = new VOTWrap.Field[len];
            for (int i = 0; i < len; i++) {
                // Each element is cast to Field. A null element makes the JAVOTField constructor
                // throw IllegalArgumentException, and an element of another type throws
                // ClassCastException, so no partial array is returned.
                result[i] = new JAVOTField((Field) fields.get(i));
            }
        }
        return result;
    }

    protected static VOTWrap.TD[] getTDs(Vector tds) {
        // Same pattern as getFields, for cells: an empty array for null, otherwise one JAVOTTD per
        // element in the same order.
        VOTWrap.TD[] result = new VOTWrap.TD[0];
        if (tds != null) {
            int len = tds.size();
            result = new VOTWrap.TD[len];
            for (int i = 0; i < len; i++) {
                result[i] = new JAVOTTD((Td) tds.get(i));
            }
        }
        return result;
    }

    protected static VOTWrap.TR[] getTRs(Vector trs) {
        // Rows are converted in Vector order, so index i in the result matches getTrAt(i) in the
        // library.
        VOTWrap.TR[] result = new VOTWrap.TR[0];
        if (trs != null) {
            int len = trs.size();
            result = new VOTWrap.TR[len];
            for (int i = 0; i < len; i++) {
                result[i] = new JAVOTTR((Tr) trs.get(i));
            }
        }
        return result;
    }

    protected static VOTWrap.Table[] getTables(Vector tables) {
        // A null Vector of tables gives an empty array; a null element throws through the
        // JAVOTTable constructor.
        VOTWrap.Table[] result = new VOTWrap.Table[0];
        if (tables != null) {
            int len = tables.size();
            result = new VOTWrap.Table[len];
            for (int i = 0; i < len; i++) {
                result[i] = new JAVOTTable((Table) tables.get(i));
            }
        }
        return result;
    }

    protected static VOTWrap.Resource[] getResources(Vector resources) {
        // Used for both top-level and nested resources. Elements are cast to Resource, so a
        // different element type throws ClassCastException.
        VOTWrap.Resource[] result = new VOTWrap.Resource[0];
        if (resources != null) {
            int len = resources.size();
            result = new VOTWrap.Resource[len];
            for (int i = 0; i < len; i++) {
                result[i] = new JAVOTResource((Resource) resources.get(i));
            }
        }
        return result;
    }
}

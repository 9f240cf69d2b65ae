// Stands in for the VOTableUtil library (VOTable object tree): only the members JAVOTWrap calls, on the JDK DOM parser.
package VOTableUtil;

import java.util.Vector;

import org.w3c.dom.Element;

public class Table {
    Table(Element element) {
        _element = element;
        Vector elements = Votable.children(element, "FIELD");
        for (int i = 0; i < elements.size(); i++) {
            _fields.add(new Field((Element) elements.get(i)));
        }
        elements = Votable.children(element, "DATA");
        if (!elements.isEmpty()) {
            _data = new Data((Element) elements.get(0));
        }
    }

    public String getDescription() { return Votable.text(_element, "DESCRIPTION"); }
    public String getId() { return Votable.attr(_element, "ID"); }
    public String getName() { return Votable.attr(_element, "name"); }
    public String getRef() { return Votable.attr(_element, "ref"); }
    public Vector getField() { return _fields; }
    public Field getFieldAt(int index) { return (Field) _fields.get(index); }
    public int getFieldCount() { return _fields.size(); }
    public boolean hasData() { return _data != null; }
    public Data getData() { return _data; }

    protected Element _element;
    protected Vector _fields = new Vector();
    protected Data _data;
}

// Stands in for the VOTableUtil library (VOTable object tree): only the members JAVOTWrap calls, on the JDK DOM parser.
package VOTableUtil;

import java.util.Vector;

import org.w3c.dom.Element;

public class Resource {
    Resource(Element element) {
        _element = element;
        Vector elements = Votable.children(element, "RESOURCE");
        for (int i = 0; i < elements.size(); i++) {
            _resources.add(new Resource((Element) elements.get(i)));
        }
        elements = Votable.children(element, "TABLE");
        for (int i = 0; i < elements.size(); i++) {
            _tables.add(new Table((Element) elements.get(i)));
        }
    }

    public String getDescription() { return Votable.text(_element, "DESCRIPTION"); }
    public String getId() { return Votable.attr(_element, "ID"); }
    public String getName() { return Votable.attr(_element, "name"); }
    public String getType() { return Votable.attr(_element, "type"); }
    public Vector getResource() { return _resources; }
    public Resource getResourceAt(int index) { return (Resource) _resources.get(index); }
    public int getResourceCount() { return _resources.size(); }
    public Vector getTable() { return _tables; }
    public Table getTableAt(int index) { return (Table) _tables.get(index); }
    public int getTableCount() { return _tables.size(); }

    protected Element _element;
    protected Vector _resources = new Vector();
    protected Vector _tables = new Vector();
}

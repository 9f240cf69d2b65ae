// Stands in for the VOTableUtil library (VOTable object tree): only the members JAVOTWrap calls, on the JDK DOM parser.
package VOTableUtil;

import java.util.Vector;

import org.w3c.dom.Element;

public class Tr {
    Tr(Element element) {
        Vector elements = Votable.children(element, "TD");
        for (int i = 0; i < elements.size(); i++) {
            _tds.add(new Td((Element) elements.get(i)));
        }
    }

    public Vector getTd() { return _tds; }
    public Td getTdAt(int index) { return (Td) _tds.get(index); }
    public int getTdCount() { return _tds.size(); }

    protected Vector _tds = new Vector();
}

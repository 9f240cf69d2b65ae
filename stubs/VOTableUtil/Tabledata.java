// Stands in for the VOTableUtil library (VOTable object tree): only the members JAVOTWrap calls, on the JDK DOM parser.
package VOTableUtil;

import java.util.Vector;

import org.w3c.dom.Element;

public class Tabledata {
    Tabledata(Element element) {
        Vector elements = Votable.children(element, "TR");
        for (int i = 0; i < elements.size(); i++) {
            _trs.add(new Tr((Element) elements.get(i)));
        }
    }

    public Vector getTr() { return _trs; }
    public Tr getTrAt(int index) { return (Tr) _trs.get(index); }
    public int getTrCount() { return _trs.size(); }

    protected Vector _trs = new Vector();
}

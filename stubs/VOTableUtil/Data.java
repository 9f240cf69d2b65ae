// Stands in for the VOTableUtil library (VOTable object tree): only the members JAVOTWrap calls, on the JDK DOM parser.
package VOTableUtil;

import java.util.Vector;

import org.w3c.dom.Element;

public class Data {
    Data(Element element) {
        Vector elements = Votable.children(element, "TABLEDATA");
        if (!elements.isEmpty()) {
            _tabledata = new Tabledata((Element) elements.get(0));
        }
    }

    public boolean isTabledata() { return _tabledata != null; }
    public Tabledata getTabledata() { return _tabledata; }

    protected Tabledata _tabledata;
}

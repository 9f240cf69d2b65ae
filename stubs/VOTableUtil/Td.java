// Stands in for the VOTableUtil library (VOTable object tree): only the members JAVOTWrap calls, on the JDK DOM parser.
package VOTableUtil;

import org.w3c.dom.Element;

public class Td {
    Td(Element element) {
        _element = element;
    }

    public String getPCDATA() { return _element.getTextContent(); }
    public String getRef() { return Votable.attr(_element, "ref"); }

    protected Element _element;
}

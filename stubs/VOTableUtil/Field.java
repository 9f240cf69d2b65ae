// Stands in for the VOTableUtil library (VOTable object tree): only the members JAVOTWrap calls, on the JDK DOM parser.
package VOTableUtil;

import org.w3c.dom.Element;

public class Field {
    Field(Element element) {
        _element = element;
    }

    public String getArraysize() { return Votable.attr(_element, "arraysize"); }
    public String getDatatype() { return Votable.attr(_element, "datatype"); }
    public String getDescription() { return Votable.text(_element, "DESCRIPTION"); }
    public String getId() { return Votable.attr(_element, "ID"); }
    public String getName() { return Votable.attr(_element, "name"); }
    public String getPrecision() { return Votable.attr(_element, "precision"); }
    public String getRef() { return Votable.attr(_element, "ref"); }
    public String getType() { return Votable.attr(_element, "type"); }
    public String getUcd() { return Votable.attr(_element, "ucd"); }
    public String getUnit() { return Votable.attr(_element, "unit"); }
    public String getWidth() { return Votable.attr(_element, "width"); }

    protected Element _element;
}

// Stands in for the VOTableUtil library (VOTable object tree): only the members JAVOTWrap calls, on the JDK DOM parser.
package VOTableUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Votable {
    /**
     * Parses the document; elements are matched by local name, the DOCTYPE is ignored (no DTD
     * fetch). A root other than VOTABLE throws.
     */
    public Votable(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Element root = builder.parse(in).getDocumentElement();
        if (!localName(root).equals("VOTABLE")) {
            throw new Exception("Not a VOTable: root element is " + root.getNodeName());
        }
        _description = text(root, "DESCRIPTION");
        Vector elements = children(root, "RESOURCE");
        for (int i = 0; i < elements.size(); i++) {
            _resources.add(new Resource((Element) elements.get(i)));
        }
    }

    public String getDescription() { return _description; }
    public Vector getResource() { return _resources; }
    public Resource getResourceAt(int index) { return (Resource) _resources.get(index); }
    public int getResourceCount() { return _resources.size(); }

    ///////////////////////////////////////////////////////////////////////////
    // DOM helpers for the classes of this package.
    ///////////////////////////////////////////////////////////////////////////

    static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** The child elements with the given local name, in document order. */
    static Vector children(Element element, String name) {
        Vector result = new Vector();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ((n.getNodeType() == Node.ELEMENT_NODE) && localName(n).equals(name)) {
                result.add(n);
            }
        }
        return result;
    }

    /** The text of the first such child element, or null. */
    static String text(Element element, String name) {
        Vector v = children(element, name);
        return v.isEmpty() ? null : ((Element) v.get(0)).getTextContent();
    }

    /** The attribute's value, or null when it is absent. */
    static String attr(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    protected String _description;
    protected Vector _resources = new Vector();
}

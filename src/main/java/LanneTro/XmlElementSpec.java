package LanneTro;

import java.util.Vector;

/**
 * Represents an XML element name with its namespace prefix, namespace URI
 * and the namespace declarations attached to it.
 */
public class XmlElementSpec {
    /** Element local name. */
    public String localName;
    /** Namespace prefix. */
    public String prefix;
    /** Namespace URI. */
    public String namespaceUri;
    /**
     * No constructor sets this field, so it starts as false.
     */
    public boolean isDefault;
    /** Namespace declarations. */
    public Vector children;

    public XmlElementSpec() {
        // Starts with an empty prefix, local name and URI, so qualifiedName returns "".
        this("", "", "");
    }

    public XmlElementSpec(String prefix, String localName, String nsURI) {
        this.children = new Vector();
        this.localName = localName;
        this.namespaceUri = nsURI;
        this.prefix = prefix;
    }

    public String qualifiedName() {
        // An empty prefix gives the bare local name. For example, "ds" and "Signature" give
        // "ds:Signature".
        if (prefix.length() > 0) {
            return prefix + ":" + localName;
        }
        return localName;
    }

    /**
     * Duplicate prefixes are not rejected.
     */
    public XmlNamespace addChild(String uri, String prefix) {
        XmlNamespace p1 = new XmlNamespace(uri, prefix);
        children.add(p1);
        return p1;
    }

    public XmlNamespace findChild(String prefix) {
        // Searches from the newest entry backwards, so the most recently added declaration of a
        // prefix wins.
        for (int i = children.size() - 1; i >= 0; i--) {
            XmlNamespace ns = (XmlNamespace) children.get(i);
            if (ns.getPrefix().equals(prefix)) {
                return ns;
            }
        }
        return null;
    }
}

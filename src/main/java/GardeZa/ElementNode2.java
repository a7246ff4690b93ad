/*
 * Holds one parsed element's prefix, local name and namespace URI, plus a list of child entries.
 * qualifiedName joins the prefix and local name, addChild appends entries, and findChild looks
 * them up by qualified name.
 */
package GardeZa;

import java.util.Vector;

/**
 *  used during document parsing, represents an element
 */
public class ElementNode2
{

    public String localName;
    public String prefix;
    public String uri;
    public boolean flagged;
    public Vector<ElementEntry> children = new Vector<ElementEntry>();


    public ElementNode2()
    {
        // With the no-argument form all three names are empty, so qualifiedName returns an empty
        // string.
        this("", "", "");
    }

    public ElementNode2(String prefix, String localName, String uri)
    {
        this.localName = localName;
        this.uri = uri;
        this.prefix = prefix;
    }

    public String qualifiedName()
    {
        // An empty prefix yields the bare local name; for example, prefix "a" and name "b" give
        // "a:b".
        if (prefix.length() > 0) {
            return prefix + ":" + localName;
        }

        return localName;
    }

    public ElementEntry addChild(String ns, String ln)
    {
        // ElementEntry takes the local name first and the namespace second, the reverse of this
        // method's parameter order.
        ElementEntry element = new ElementEntry(ln, ns);
        children.add(element);
        return element;
    }


    public ElementEntry findChild(String qName)
    {
        // Searching from the end returns the most recently added match when names repeat, and null
        // when nothing matches.
        for (int i = children.size()-1; i >= 0; i--) {
            ElementEntry element = children.get(i);
            if (element.getQualifiedName().equals(qName)) {
                return element;
            }
        }
        return null;
    }


}

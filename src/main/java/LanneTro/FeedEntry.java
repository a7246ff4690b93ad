package LanneTro;

import java.util.Vector;

/**
 * An Atom entry held as an XPathNode tree. Paths like "author/name" address element text, and
 * "category@term" addresses an attribute of the last element. The entry's XML text is cached and
 * rebuilt only while modified is set.
 */
public class FeedEntry
{
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";

    public int index = -1;
    protected XPathNode entryNode = null;
    private XPathNode parentNode = null;
    public boolean modified = true;
    private String cachedXml = "";

    public FeedEntry()
    {
        this(null, null, -1, "");
    }

    /**
     * index is the entry's position in the feed (parentNode), -1 for a standalone entry. Non-empty
     * xml is taken as the cached XML text and clears modified.
     */
    public FeedEntry(XPathNode entryNode, XPathNode parentNode, int index, String xml)
    {
        if (entryNode == null)
        {
            // A detached "entry" element, so getValue and setValue never meet a null node.
            entryNode = newElement(parentNode, "entry");
        }

        this.entryNode = entryNode;
        this.parentNode = parentNode;
        this.index = index;

        if (xml.length() > 0)
        {
            modified = false;
        }

        cachedXml = xml;
    }

    private static XPathNode newElement(XPathNode parent, String name)
    {
        return new XPathNode(parent, new PathEntry("", name, ATOM_NS, name), new Vector(), new Vector(), 0, 0);
    }

    /**
     * The attribute whose local name is the given one, or null.
     */
    protected XmlAttribute findAttribute(Vector attributes, String name)
    {
        for (int i = 0; i < attributes.size(); i++)
        {
            if (((XmlAttribute) attributes.elementAt(i)).getName().equals(name))
            {
                return (XmlAttribute) attributes.elementAt(i);
            }
        }

        return null;
    }

    /**
     * A missing element or attribute gives "".
     */
    public String getValue(String path)
    {
        String[] elements = StringUtil5.split(path, "/");
        XPathNode node = entryNode;
        String attributeName = "";

        for (int i = 0; i < elements.length; i++)
        {
            String elementName = elements[i];

            if (elementName.indexOf("@") > 0)
            {
                attributeName = elementName.substring(elementName.indexOf("@") + 1);
                elementName = elementName.substring(0, elementName.indexOf("@"));
            }

            node = node.findChild(elementName);

            if (node == null)
            {
                return "";
            }
        }

        if (attributeName.length() > 0)
        {
            XmlAttribute attribute = findAttribute(node.attributes, attributeName);
            return attribute == null ? "" : attribute.getValue();
        }

        return node.getText();
    }

    /**
     * Missing elements along the path are created in the Atom namespace. An empty value removes
     * the element or attribute, and the elements it leaves empty; value must not be null.
     */
    public void setValue(String path, String value)
    {
        if (value.length() == 0)
        {
            removeValue(path);
            return;
        }

        String[] elements = StringUtil5.split(path, "/");
        XPathNode node = entryNode;
        String attributeName = "";

        for (int i = 0; i < elements.length; i++)
        {
            String elementName = elements[i];

            if (elementName.indexOf("@") > 0)
            {
                attributeName = elementName.substring(elementName.indexOf("@") + 1);
                elementName = elementName.substring(0, elementName.indexOf("@"));
            }

            XPathNode child = node.findChild(elementName);

            if (child == null)
            {
                child = newElement(node, elementName);
                node.addChild(child);
            }

            node = child;
        }

        if (attributeName.length() > 0)
        {
            XmlAttribute attribute = findAttribute(node.attributes, attributeName);

            if (attribute == null)
            {
                node.attributes.add(new XmlAttribute(attributeName, "", "", value));
            }
            else
            {
                attribute.value = value;
            }
        }
        else
        {
            node.setText(value);
        }

        modified = true;
    }

    private void removeValue(String path)
    {
        String[] elements = StringUtil5.split(path, "/");
        XPathNode node = entryNode;
        String attributeName = "";

        for (int i = 0; i < elements.length; i++)
        {
            String elementName = elements[i];

            if (elementName.indexOf("@") > 0)
            {
                attributeName = elementName.substring(elementName.indexOf("@") + 1);
                elementName = elementName.substring(0, elementName.indexOf("@"));
            }

            node = node.findChild(elementName);

            if (node == null)
            {
                return;
            }
        }

        if (attributeName.length() > 0)
        {
            XmlAttribute attribute = findAttribute(node.attributes, attributeName);

            if (attribute == null)
            {
                return;
            }

            node.attributes.remove(attribute);
        }
        else
        {
            node.setText("");
        }

        // Elements left with no children, text or attributes other than "type" go, up to the entry.
        for (int i = elements.length - 1; i >= 0; i--)
        {
            if (node.getChildCount() > 0 || node.getText().length() > 0 || !hasOnlyTypeAttributes(node.attributes))
            {
                break;
            }

            XPathNode parent = node.getParent();
            parent.removeChild(node);
            node = parent;
        }

        modified = true;
    }

    private boolean hasOnlyTypeAttributes(Vector attributes)
    {
        for (int i = 0; i < attributes.size(); i++)
        {
            if (!((XmlAttribute) attributes.get(i)).getName().equals("type"))
            {
                return false;
            }
        }

        return true;
    }

    public String getId()
    {
        return getValue("id");
    }

    public void setId(String value)
    {
        setValue("id", value);
    }

    public String getTitle()
    {
        return getValue("title");
    }

    public String getSummary()
    {
        return getValue("summary");
    }

    public String getAuthorName()
    {
        return getValue("author/name");
    }

    public void setAuthorName(String value)
    {
        setValue("author/name", value);
    }

    public String getAuthorEmail()
    {
        return getValue("author/email");
    }

    public void setAuthorEmail(String value)
    {
        setValue("author/email", value);
    }

    /**
     * The entry's content.
     */
    public String getTypeName()
    {
        return getValue("content");
    }

    public void setTypeName(String value)
    {
        setValue("content", value);
    }

    /**
     * The code of the content's type attribute: 1 html, 2 xhtml, 3 application/xml, else 0 (text).
     */
    public int getFeedFormat()
    {
        return typeCode(getValue("content@type"));
    }

    /**
     * The category label.
     */
    public String getDisplayName()
    {
        return getValue("category@label");
    }

    /**
     * The entity type, which an Atom entry carries as its category term.
     */
    public String getType()
    {
        return getValue("category@term");
    }

    public void setType(String value)
    {
        setValue("category@term", value);
    }

    /**
     * The XML text of the entry, "" when it has no child elements.
     */
    public String getName()
    {
        if (entryNode == null || entryNode.getChildCount() == 0)
        {
            return "";
        }

        if (modified || cachedXml.length() == 0)
        {
            StringBuffer sb = new StringBuffer();
            String tabs = "";

            // Only a standalone entry gets an XML declaration; an entry of a feed is indented.
            if (parentNode == null)
            {
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            }
            else
            {
                tabs = "\t";
            }

            sb.append("\r\n" + tabs + "<entry");

            // The namespaces in scope are declared, so the entry stands on its own.
            for (int i = 0; i < entryNode.namespaces.size(); i++)
            {
                XmlNamespace ns = (XmlNamespace) entryNode.namespaces.get(i);
                sb.append(ns.getPrefix().length() > 0 ? " xmlns:" + ns.getPrefix() : " xmlns");
                sb.append("=\"" + escapeXml(ns.getUri(), true) + "\"");
            }

            if (entryNode.namespaces.size() == 0)
            {
                sb.append(" xmlns=\"" + ATOM_NS + "\"");
            }

            writeAttributes(entryNode, sb);
            sb.append(">");
            writeChildren(entryNode, sb, tabs + "\t");
            sb.append("\r\n" + tabs + "</entry>");
            cachedXml = sb.toString();
        }

        modified = false;
        return cachedXml;
    }

    /**
     * Parses xml as the entry; the feed's tree keeps the old element.
     */
    public void setName(String xml)
    {
        PropertyList parser = new PropertyList(null, new Object());
        parser.setBuildDom(true);
        parser.appendText(xml);
        parser.requirePath("/");

        entryNode = parser.currentNode;
        cachedXml = xml;
        modified = false;
    }

    private void writeAttributes(XPathNode node, StringBuffer sb)
    {
        for (int i = 0; i < node.attributes.size(); i++)
        {
            XmlAttribute attribute = (XmlAttribute) node.attributes.elementAt(i);
            String name = attribute.getPrefix().length() > 0 ? attribute.getPrefix() + ":" + attribute.getName() : attribute.getName();
            sb.append(" " + name + "=\"" + escapeXml(attribute.getValue(), true) + "\"");
        }
    }

    private void writeChildren(XPathNode parent, StringBuffer sb, String tabs)
    {
        for (XPathNode node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            sb.append("\r\n" + tabs + "<" + node.getName());
            writeAttributes(node, sb);

            if (node.getChildCount() == 0 && node.getText().length() == 0)
            {
                sb.append("/>");
            }
            else if (node.getChildCount() > 0)
            {
                sb.append(">");
                writeChildren(node, sb, tabs + "\t");
                sb.append("\r\n" + tabs + "</" + node.getName() + ">");
            }
            else
            {
                sb.append(">");
                XmlAttribute type = findAttribute(node.attributes, "type");
                String text = node.getText();

                // xhtml content is markup and is wrapped in a div unless it starts with one.
                if (type != null && typeCode(type.getValue()) == 2)
                {
                    if (!text.trim().startsWith("<div"))
                    {
                        text = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + text + "</div>";
                    }

                    sb.append(text);
                }
                else
                {
                    sb.append(escapeXml(text, false));
                }

                sb.append("</" + node.getName() + ">");
            }
        }
    }

    private static String escapeXml(String text, boolean quotes)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else if (c == '"' && quotes)
                sb.append("&quot;");
            else
                sb.append(c);
        }

        return sb.toString();
    }

    private static int typeCode(String name)
    {
        if (name.equalsIgnoreCase("html"))
            return 1;
        if (name.equalsIgnoreCase("xhtml"))
            return 2;
        if (name.equalsIgnoreCase("application/xml"))
            return 3;
        return 0;
    }
}

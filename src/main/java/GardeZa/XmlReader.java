package GardeZa;

import java.util.Vector;

/**
 * XmlParser under the names the SOAP client and the OPML reader call it by: each member hands on
 * to the parser's own.
 */
public class XmlReader extends XmlParser {

    public XmlReader(Object handler, Object provider) {
        super(handler, provider);
    }

    public boolean exists(String selector) { return pathExists(selector); }

    public boolean hasNode(String selector) { return pathExists(selector); }

    public String getText() { return getNodeBuffer(); }

    public String getElementText() { return getNodeBuffer(); }

    public String getElementName() { return getNodeText(); }

    public String getElementNamespaceUri() { return getNodeType(); }

    public String getSubTree() { return getNodeValue(); }

    public Vector getChildren() { return getChildNodes(); }

    public String getValue(String selector) { return new XPathHelper().selectString(this, selector); }

    public void load(String text, boolean checkBalance) throws ProtocolException { parseText(text, checkBalance); }

    public void cleanup() { dispose(); }

    public String config(ConfigLine option) throws ProtocolException { return processConfig(option); }
}

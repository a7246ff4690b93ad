/*
 * Holds an XML element's name, its text, parallel vectors of attribute names and values, and a
 * vector of children, and renders the tree as indented text. appendTo writes one element and
 * recurses into its children with two more spaces of indent, separating elements with CRLF; getXml
 * starts it from an empty builder. Text is written only for elements without children, and it is
 * escaped unless escapeText is false.
 */
package LanneTro;

import java.util.Vector;

public class XmlNode {
    private String name;
    private String text;
    private Vector attributeNames;
    private Vector attributeValues;
    private Vector children;
    private boolean escapeText;

    public XmlNode(String name) throws FunctionException {
        this(name, null, null, null, true);
    }

    public XmlNode(String name, String attributeValue) throws FunctionException {
        this(name, attributeValue, null, null, true);
    }

    /**
     * Passes a null attributeValue, so a non-empty text becomes an attribute name whose value
     * later renders as an empty string.
     */
    public XmlNode(String name, String text, Vector text2) throws FunctionException {
        this(name, (String) null, text, text2, true);
    }

    public XmlNode(String name, String attributeValue, String text, Vector text2) throws FunctionException {
        this(name, attributeValue, text, text2, true);
    }

    public XmlNode(String name, String attributeValue, String text, Vector text2, boolean escapeText) throws FunctionException {
        // setName throws for a null or empty name, so every constructed node has a name.
        setName(name);
        if (this.attributeNames == null) {
            this.attributeNames = new Vector();
            this.attributeValues = new Vector();
        }
        // With an attribute name given, the value becomes an attribute instead of the element text.
        if (TextUtils.isNullOrEmpty(text)) {
            setText(attributeValue);
        } else {
            this.attributeNames.add(text);
            this.attributeValues.add(attributeValue);
            setText("");
        }
        this.escapeText = escapeText;
        if (text2 == null) {
            this.children = new Vector();
        } else {
            // The vector is kept rather than copied, so addChild also changes the caller's vector.
            this.children = text2;
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) throws FunctionException {
        if (TextUtils.isNullOrEmpty(value)) {
            throw new FunctionException("XmlNode Error", "You must specify an element name.");
        } else {
            this.name = value;
        }
    }

    public String getText() {
        return this.text;
    }

    public String getEscapedText() {
        // setText stores null as an empty string, so this returns an empty string rather than null
        // when there is no text.
        return TextUtils.isNullOrEmpty(this.text) ? this.text : TextUtils.escapeXml(this.text);
    }

    public void setText(String value) {
        if (TextUtils.isNullOrEmpty(value)) {
            this.text = "";
        } else {
            this.text = value;
        }
    }

    public void setEscapeText(boolean value) {
        this.escapeText = value;
    }

    public Vector getAttributeNames() {
        return this.attributeNames;
    }

    public Vector getAttributeValues() {
        return this.attributeValues;
    }

    public Vector getChildren() {
        return this.children;
    }

    public XmlNode getChild(int index) {
        // Vector.get throws for an index outside the children.
        return (XmlNode) this.children.get(index);
    }

    public void addChild(XmlNode value) {
        this.getChildren().add(value);
    }

    public void clearChildren() throws FunctionException {
        this.getChildren().clear();
    }

    public void addAttribute(String key, String text) {
        // A null or empty key is ignored; a null value is later written as an empty attribute.
        if (!TextUtils.isNullOrEmpty(key)) {
            this.attributeNames.add(key);
            this.attributeValues.add(text);
        }
    }

    /**
     * The element with its attributes and children, as appendTo writes it.
     */
    public String getXml() {
        StringBuilder sb = new StringBuilder();
        appendTo("", sb);
        return sb.toString();
    }

    public void appendTo(String prefix, StringBuilder sb) {
        // A CRLF comes before every element except the first in the builder, so getXml output has
        // no leading blank line.
        if (sb.length() > 0) {
            sb.append("\r\n");
        }
        sb.append(prefix).append("<");
        // "~empty~" marks an element written without a tag name.
        if (!this.getName().equals("~empty~")) {
            sb.append(this.getName());
        }

        int i;
        for (i = 0; i < this.getAttributeNames().size(); ++i) {
            String key = (String) this.attributeNames.get(i);
            String value = (String) this.attributeValues.get(i);
            // Null or empty values are written without escaping; a null value is written as empty.
            if (value == null) value = "";
            if (!TextUtils.isNullOrEmpty(value)) {
                value = TextUtils.escapeXml(value);
            }

            // Keys are written as given, without escaping.
            sb.append(" ").append(key).append("=");
            sb.append("\"").append(value).append("\"");
        }

        sb.append(">");
        // Example: an element a with a child b holding x renders as <a>, CRLF, two spaces and
        // <b>x</b>, then CRLF and </a>; any text of a is not written.
        if (this.getChildren().size() > 0) {
            for (i = 0; i < this.getChildren().size(); ++i) {
                this.getChild(i).appendTo(prefix + "  ", sb);
            }

            sb.append("\r\n").append(prefix).append("</");
            if (!this.getName().equals("~empty~")) {
                sb.append(this.getName());
            }

            sb.append(">");
        } else {
            // A childless element with empty text renders as an empty pair, such as <a></a>.
            if (this.escapeText) {
                sb.append(this.getEscapedText());
            } else {
                sb.append(this.getText());
            }

            sb.append("</");
            if (!this.getName().equals("~empty~")) {
                sb.append(this.getName());
            }

            sb.append(">");
        }

    }
}

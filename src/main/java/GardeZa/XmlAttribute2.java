/*
 * Holds an attribute's local name, namespace, prefix and value. Two attributes are equal when
 * namespace and local name match, which hashCode also uses, while comparison with a String goes by
 * name.
 */
package GardeZa;

/**
 * This class wraps an XML attribute.
 */
public class XmlAttribute2 extends LineConstants {

    String localName;
    String namespace;
    String prefix;
    String value;

    public XmlAttribute2(String localName, String namespace, String prefix,
                         String value) {
        this.localName = localName;
        this.namespace = namespace;
        this.prefix = prefix;
        this.value = value;
    }

    public XmlAttribute2() {
        localName = "";
        namespace = "";
        prefix = "";
        value = "";
    }

    public String getLocalName() {
        return localName;
    }

    public String getName() { return getLocalName(); }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getValue() {
        return value;
    }

    public boolean matchesName(String name) {
        // A colon after the first character means a prefixed name: "x:id" must equal prefix x plus
        // local name id, while "id" or ":id" is compared with the local name alone.
        if (name.indexOf(":") > 0) {
            return name.equals(prefix + ":" + localName);
        }
        else {
            return name.equals(localName);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof String) {
            return matchesName( (String) o);
        }
        else if (o instanceof XmlAttribute2) {
            XmlAttribute2 b = (XmlAttribute2) o;
            return namespace.equals(b.namespace) && localName.equals(b.localName);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(namespace, localName);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // An empty prefix prints no prefix or colon.
        if (prefix.length() > 0)
            buf.append(prefix + ":");
        // Single quotes are used only when the value holds a double quote after its first
        // character; for example, value a"b prints as name='a"b'.
        int q = (value.indexOf("\"") > 0) ? '\'' : '\"';
        buf.append(localName + "=" + (char) q + value + (char) q);
        return buf.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

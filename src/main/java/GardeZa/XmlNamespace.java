/*
 * Holds an XML namespace as a URI and a prefix, both fixed at construction, and renders it as an
 * xmlns attribute. equals also accepts a String: one with a colon after its first character
 * matches either prefix:uri or the bare URI, and any other string matches only the URI.
 * Comparisons with other types, hashCode and clone all go to the superclass.
 */
package GardeZa;

public class XmlNamespace extends CertificateBase {
    private String namespaceUri;
    private String prefix;

    public XmlNamespace() {
        // Both parts are empty, so toString yields xmlns="".
        this("", "");
    }

    public XmlNamespace(String namespaceUri, String prefix) {
        this.namespaceUri = namespaceUri;
        this.prefix = prefix;
    }

    public String getUri() {
        return namespaceUri;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof String) {
            String temp = (String) other;

            // Example with prefix "ds" and URI "abc": "ds:abc" has its colon at index 2 and
            // matches here; "abc" has no colon, takes the plain branch and matches the URI.
            if (temp.indexOf(":") > 0) {
                // Prefixed
                return temp.equals(prefix + ":" + namespaceUri) || temp.equals(namespaceUri);
            } else {
                // Not prefixed. Assume default (blank) prefix.
                return temp.equals(namespaceUri);
            }
        }

        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer temp = new StringBuffer();
        temp.append("xmlns");

        // Prefix "ds" and URI "abc" give xmlns:ds="abc"; an empty prefix, or one equal to "xmlns",
        // gives xmlns="abc".
        if (!prefix.equals("xmlns") && prefix.length() > 0) {
            temp.append(":" + prefix);
        }

        temp.append("=\"" + namespaceUri + "\"");
        return temp.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean matchesUri(String uri) {
        // Compares through ByteUtils.textEquals rather than String.equals.
        return ByteUtils.textEquals(namespaceUri, uri);
    }
}

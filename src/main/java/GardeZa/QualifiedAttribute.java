/*
 * An attribute with a local name, a namespace identity, a prefix and a value. Two attributes are
 * equal when their identity and local name match, and hashCode uses the same two fields. Compared
 * against a String, an attribute checks its prefixed or bare name, and toString renders
 * prefix:name="value".
 */
package GardeZa;

public class QualifiedAttribute extends CertificateBase
{
    String localName;
    String identity;
    String prefix;
    String value;

    public QualifiedAttribute(String localName, String identity, String prefix, String value)
    {
        this.localName = localName;
        this.identity = identity;
        this.prefix = prefix;
        this.value = value;
    }

    public QualifiedAttribute()
    {
        // Fields start empty rather than null, so matches, equals and toString can call methods on
        // them.
        this.localName = "";
        this.identity = "";
        this.prefix = "";
        this.value = "";
    }

    public String getLocalName()
    {
        return localName;
    }

    public void setIdentity(String identity)
    {
        this.identity = identity;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public String getValue()
    {
        return value;
    }

    public boolean matches(String name)
    {
        // A name with a colon after its first character is compared with prefix:localName, so
        // "x:id" matches prefix x and name id. Otherwise only localName is compared, and a colon
        // at index 0 counts as none.
        if (name.indexOf(":") > 0) {
            return name.equals(prefix + ":" + localName);
        } else {
            return name.equals(localName);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // A String argument goes through matches, so attr.equals("p:n") can be true.
        if (o instanceof String) {
            return matches((String)o);
        } else if (o instanceof QualifiedAttribute) {
            QualifiedAttribute attr = (QualifiedAttribute)o;
            // Prefix and value are ignored, so attributes that differ only in those are equal and
            // share a hash.
            return identity.equals(attr.identity) && localName.equals(attr.localName);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(identity, localName);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        if (prefix.length() > 0) {
            sb.append(prefix + ":");
        }
        // Single quotes are used when a double quote appears at index 1 or later; otherwise double
        // quotes wrap the value.
        int quot = value.indexOf("\"") > 0 ? '\'' : '"';
        sb.append(localName + "=" + (char)quot + value + (char)quot);

        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }


}

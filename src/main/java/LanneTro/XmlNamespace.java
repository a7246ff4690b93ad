package LanneTro;

/**
 * An XML namespace node holding a URI, a prefix and a declared flag.
 */
public class XmlNamespace extends PathNodeBase
{
    private String uri;
    private String prefix;
    private boolean declared;

    public XmlNamespace()
    {
        this("", "");
    }

    public XmlNamespace(String uri, String prefix)
    {
        this.uri = uri;
        this.prefix = prefix;
    }

    public String getUri()
    {
        return uri;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public boolean isDeclared()
    {
        return declared;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public void setDeclared(boolean declared)
    {
        this.declared = declared;
    }

    @Override
    public boolean equals(Object obj)
    {
        // A string is compared with the URI alone; a string with a colon after its first char may
        // also be the prefix, a colon and the URI.
        if (obj instanceof String)
        {
            String other = (String) obj;
            if (other.indexOf(":") > 0)
                return other.equals(prefix + ":" + uri) || other.equals(uri);
            else
                return other.equals(uri);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("xmlns");
        // Omits the prefix when it is "xmlns" or blank; prefix must be non-null here.
        if (!prefix.equals("xmlns") && prefix.length() > 0)
            sb.append(":" + prefix);
        sb.append("=\"" + uri + "\"");
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public boolean matches(String uri)
    {
        return StringUtil5.areEqual(this.uri, uri);
    }

}

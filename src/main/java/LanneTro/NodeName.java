package LanneTro;

/**
 * The name of an XML node: its namespace uri, prefix, local name and qualified name.
 */
class NodeName
{
    public String uri;
    public String localName;
    public String prefix;
    public String name;

    public NodeName()
    {
        uri = "";
        localName = "";
        prefix = "";
        name = "";
    }

    public NodeName(String uri, String prefix, String localName)
    {
        this.uri = uri;
        this.localName = localName;
        // Goes through setPrefix so the qualified name is derived. A null prefix throws.
        setPrefix(prefix);
    }

    public NodeName(String prefix, String localName, String uri, String name)
    {
        this.uri = uri;
        this.localName = localName;
        this.prefix = prefix;
        this.name = name;
    }

    /**
     * Copies another name; a missing one gives an empty name.
     */
    public NodeName(NodeName other)
    {
        this();
        if (other != null)
        {
            uri = other.uri;
            localName = other.localName;
            prefix = other.prefix;
            name = other.name;
        }
    }

    public String getQualifiedName()
    {
        return name;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
        if (this.prefix.length() > 0)
        {
            name = this.prefix + ":" + localName;
        }
        else
        {
            name = localName;
        }
    }

    public void setLocalName(String localName)
    {
        this.localName = localName;
        // Rebuilds the qualified name with the new local name.
        setPrefix(prefix);
    }

    /**
     * Matches, ignoring case, the qualified name, the local name or the full uri.
     */
    public boolean matches(String other)
    {
        String full = localName;
        // A separator is added only when the uri is non-empty and does not already end in "/".
        if (uri.length() > 0 && !uri.endsWith("/"))
            full = "/" + full;
        return name.equalsIgnoreCase(other) || localName.equalsIgnoreCase(other) || other.equalsIgnoreCase(uri + full);
    }
}

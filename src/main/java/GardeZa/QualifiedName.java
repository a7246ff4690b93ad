/*
 * Holds a namespace URI, prefix and local name plus the qualified name built from them. setPrefix,
 * which setLocalName and the three-argument constructor also use, keeps qualifiedName as
 * "prefix:local", or just the local name when the prefix is empty; the four-argument constructor
 * and direct field writes do not update it.
 */
package GardeZa;

class QualifiedName 
{
    public String namespaceUri;
    public String localName;
    public String prefix;
    public String qualifiedName;
    
    public QualifiedName()
    {
        namespaceUri = "";
        localName = "";
        prefix = "";
        qualifiedName = "";
    }
    
    public QualifiedName(String localName)
    {
        this.namespaceUri = "";
        this.localName = localName;
        this.prefix = "";
        this.qualifiedName = localName;
    }
    
    public QualifiedName(String prefix, String localName, String namespaceUri)
    {
        this.namespaceUri = namespaceUri;
        this.localName = localName;
        setPrefix(prefix);
    }
    
    public QualifiedName(String prefix, String localName, String namespaceUri, String qualifiedName)
    {
        this.namespaceUri = namespaceUri;
        this.localName = localName;
        this.prefix = prefix;
        this.qualifiedName = qualifiedName;
    }
    
    public QualifiedName(QualifiedName name)
    {
        namespaceUri = name.namespaceUri;
        localName = name.localName;
        prefix = name.prefix;
        qualifiedName = name.qualifiedName;
    }
    
    /**
     * A slash is added only when the namespace is non-empty and lacks a trailing one: "a/b" with
     * "x" gives "a/b/x", "a/b/" gives "a/b/x", and an empty namespace gives "x".
     */
    public String getUri()
    {
        String name = localName;
        if(namespaceUri.length() > 0 && !namespaceUri.endsWith("/"))
            name = "/" + name;
        
        return namespaceUri + name;
    }    
    
    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
        if(this.prefix.length() > 0)
        {
            qualifiedName = this.prefix + ":" + localName;
        }
        else
        {
            qualifiedName = localName;
        }
    }
    
    public void setLocalName(String localName)
    {
        this.localName = localName;
        setPrefix(prefix);
    }
    
    /**
     * Case-insensitive match against the qualified name, the local name or the URI.
     */
    public boolean matches(String name)
    {            
        return qualifiedName.equalsIgnoreCase(name) || localName.equalsIgnoreCase(name) || name.equalsIgnoreCase(getUri());
    }
}

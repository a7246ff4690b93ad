package GardeZa;

import java.util.Vector;

/**
 * One open element of XmlWriter2: its prefix, local name and namespace URI, the namespace
 * declarations (NamespaceDecl) made on it, and whether it has content yet.
 */
class XmlNamespace2
{
  public String prefix;
  public String localName;
  public String namespaceUri;
  // The declarations made on this element, in the order they were made; the writer writes each
  // one once, with the start tag.
  public Vector namespaces = new Vector();
  public boolean hasTextContent = false;

  public XmlNamespace2(String prefix, String localName, String namespaceUri)
  {
    this.prefix = prefix;
    this.localName = localName;
    this.namespaceUri = namespaceUri;
  }

  /**
   * The qualified name the start tag was written with: "prefix:localName", or the local name
   * alone when there is no prefix.
   */
  public String getName()
  {
    return (prefix.length() > 0) ? prefix + ":" + localName : localName;
  }

  /**
   * Declares the prefix for the namespace URI on this element; the declaration is returned not yet
   * written.
   */
  public NamespaceDecl addNamespace(String prefix, String uri)
  {
    NamespaceDecl decl = new NamespaceDecl(uri, prefix);
    namespaces.add(decl);
    return decl;
  }

  /**
   * The first declaration of the prefix made on this element, or null when it makes none.
   */
  public NamespaceDecl findNamespace(String prefix)
  {
    for (int i = 0; i < namespaces.size(); i++)
    {
      NamespaceDecl decl = (NamespaceDecl)namespaces.get(i);
      if (decl.getPrefix().equals(prefix)) return decl;
    }
    return null;
  }
}

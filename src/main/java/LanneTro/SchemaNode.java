/*
 * Holds one qualified element name and a list of namespace declarations. Later additions shadow
 * earlier ones with the same prefix.
 */
package LanneTro;

import java.util.Vector;

public class SchemaNode {

  public String localName;
  public String prefix;
  public String uri;
  public boolean selected;
  public Vector children = new Vector();

  public SchemaNode() {
    this("","","");
  }

  public SchemaNode(String prefix, String localName, String uri) {
    this.localName = localName;
    this.uri = uri;
    this.prefix = prefix;
  }

  public String getQualifiedName() {
    // An empty prefix yields the bare local name, with no colon.
    if(prefix.length() > 0){
      return prefix + ":" + localName;
    }
    return localName;
  }

  public XmlNamespace addChild(String prefix, String uri) {
    XmlNamespace child = new XmlNamespace(uri, prefix);
    children.add(child);
    return child;
  }

  public XmlNamespace findChild(String prefix) {
    // Scans from the end, so the most recently added binding for a prefix wins.
    for (int i = children.size() - 1; i >= 0; i--) {
      XmlNamespace child = (XmlNamespace) children.get(i);
      if (child.getPrefix().equals(prefix)) {
        return child;
      }
    }
    return null;
  }
}

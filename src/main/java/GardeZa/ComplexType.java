package GardeZa;

import java.util.Vector;

/**
 * An OData complex type read from XML: its name and its Property children in document order.
 * EntityType adds the key and the navigation properties.
 */
class ComplexType extends NamedDocumentedItem
{
  /** EdmProperty entries, one for each Property child. */
  private Vector properties = new Vector();

  public Vector getProperties()
  {
    return properties;
  }

  /**
   * Reads Property[1], Property[2] and so on under the parser's current node until one is
   * missing, then moves the parser back to this node.
   */
  public ComplexType(String namespace, XmlParser parser, int parsedIteration) throws ProtocolException
  {
    super(namespace, parser, parsedIteration);

    String xPath = parser.getCurrentXPath();
    int i = 1;
    while (parser.selectNode(xPath + "/Property[" + i + "]"))
    {
      properties.add(new EdmProperty(getName(), parser, parsedIteration));
      i++;
    }

    parser.requireXPath(xPath);
  }
}

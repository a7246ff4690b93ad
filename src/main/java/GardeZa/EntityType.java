/*
 * Reads an entity definition from parsed XML. The ComplexType base reads the common content first.
 * Then the Name of each Key/PropertyRef child is gathered into an array, and each
 * NavigationProperty child becomes a NavigationProperty object.
 */
package GardeZa;

class EntityType extends ComplexType
{
  private String[] keyProperties = null;
  private java.util.Vector navigationProperties = new java.util.Vector();

  public String[] getKeyProperties()
  {
    return keyProperties;
  }
  
  public java.util.Vector getNavigationProperties()
  {
    return navigationProperties;
  }
  
  public EntityType(String namespace, XmlParser parser, int parsedIteration) throws ProtocolException
  {
    super(namespace, parser, parsedIteration);

    int iterator = 0;
    String xPath = parser.getCurrentXPath();
    String keyType = null;

    java.util.Vector keyPropertiesVector = new java.util.Vector();
    iterator = 1;

    // handle keyproperty elements
    while (parser.selectNode(xPath + "/Key/PropertyRef[" + iterator + "]") == true)
    {
      keyType = parser.findAttributeValue("Name");
      keyPropertiesVector.add(keyType);
      iterator++;
    }

    // With no key references, keyProperties stays null rather than becoming an empty array.
    if (keyPropertiesVector.size() > 0)
    {
      keyProperties = new String[keyPropertiesVector.size()];
      
      for (int i = 0; i < keyPropertiesVector.size(); i++)
        keyProperties[i] = (String)keyPropertiesVector.get(i);
    }

    iterator = 1;

    // handle navigation elements
    while (parser.selectNode(xPath + "/NavigationProperty[" + iterator + "]") == true)
    {
      this.navigationProperties.add(new NavigationProperty(this.getPrefix(), parser, parsedIteration));
      iterator++;
    }

    // This is the entity's own path, captured before the child loops selected other nodes.
    parser.requireXPath(xPath);
  }

}

package GardeZa;

/**
 * A Property of an OData entity or complex type: its name, its Type attribute and whether it may
 * be null. A property without a Nullable attribute may be null.
 */
class EdmProperty extends NamedDocumentedItem
{
  private String type = "";
  private boolean nullable = true;

  public String getType()
  {
    return type;
  }

  public boolean isNullable()
  {
    return nullable;
  }

  /**
   * Reads the attributes of the parser's current node; names and the Nullable value compare
   * without regard to case.
   */
  public EdmProperty(String owner, XmlParser parser, int parsedIteration) throws ProtocolException
  {
    super(owner, parser, parsedIteration);

    for (int i = 0; i < parser.getAttributeCount(); i++)
    {
      String attributeName = parser.getAttributeNameAt(i);
      String attributeValue = parser.getAttributeValueAt(i);
      if (StringUtil.equalsIgnoreCase(attributeName, "Type"))
      {
        type = attributeValue;
      }
      else if (StringUtil.equalsIgnoreCase(attributeName, "Nullable"))
      {
        nullable = StringUtil.equalsIgnoreCase(attributeValue, "true");
      }
    }
  }
}

package LanneTro;

/**
 * An item of attributes, under the names the feed cache and the script keywords call; the
 * attributes are ODataAnnotations'.
 */
public class AttributeHolder extends ODataAnnotations
{
  public AttributeHolder()
  {
    super();
  }

  /** A new item holding the attributes of item. */
  public static AttributeHolder copyOf(ODataAnnotations item, boolean clearAfter) throws FunctionException
  {
    AttributeHolder copy = new AttributeHolder();
    copy.copyFrom(item, clearAfter);
    return copy;
  }

  /** The first value of the attribute, or null when it is not set. */
  public String getAttribute(String name) throws FunctionException
  {
    return getAttribute(name, false);
  }

  public int getValueCount(String name) throws FunctionException
  {
    return countValues(name);
  }

  public void removeAttribute(String name) throws FunctionException
  {
    remove(name);
  }

  /** Adds a value under the name, as the feed cache copies the guid and link of an item. */
  public void addAttr(String name, String value)
  {
    putValue(name, value);
  }
}

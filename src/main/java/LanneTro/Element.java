package LanneTro;

/**
 * One open element of a streamed XML document: its qualified name, its attributes and the
 * namespace declarations (xmlns attributes) written on it, and whether a filter matched it.
 */
class Element
{
  private String name = "";
  private ArgumentList attributeNames = new ArgumentList();
  private ArgumentList attributeValues = new ArgumentList();
  private ArgumentList namespaceNames = new ArgumentList();
  private ArgumentList namespaceValues = new ArgumentList();
  private boolean matched = false;

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void addAttribute(String name, String value)
  {
    this.attributeNames.addItem(name);
    this.attributeValues.addItem(value);
  }

  /**
   * @param name the declaring attribute, "xmlns" or "xmlns:prefix".
   */
  public void addNamespace(String name, String value)
  {
    this.namespaceNames.addItem(name);
    this.namespaceValues.addItem(value);
  }

  public boolean isMatched()
  {
    return this.matched;
  }

  public void setMatched(boolean matched)
  {
    this.matched = matched;
  }

  /**
   * Sets value to the attribute's value when the element has it.
   *
   * @return true when the attribute was found; value is then replaced, otherwise left as it was.
   */
  public boolean getAttribute(String name, ByteBuf value)
  {
    int i = indexOf(this.attributeNames, name);
    if(i < 0)
      return false;
    value.setText(this.attributeValues.getItem(i));
    return true;
  }

  public boolean getAttribute(String name, TextBuilder value)
  {
    int i = indexOf(this.attributeNames, name);
    if(i < 0)
      return false;
    value.setText(this.attributeValues.getItem(i));
    return true;
  }

  public boolean findAttribute(String name, TextBuilder value) { return getAttribute(name, value); }

  /**
   * Sets value to the namespace declared on this element under the given attribute name.
   *
   * @return true when this element declares it.
   */
  public boolean getNamespace(String name, ByteBuf value)
  {
    int i = indexOf(this.namespaceNames, name);
    if(i < 0)
      return false;
    value.setText(this.namespaceValues.getItem(i));
    return true;
  }

  public boolean getNamespace(String name, TextBuilder value)
  {
    int i = indexOf(this.namespaceNames, name);
    if(i < 0)
      return false;
    value.setText(this.namespaceValues.getItem(i));
    return true;
  }

  /**
   * Adds the names of this element's attributes, in document order.
   */
  public void getAttributeNames(ArgumentList names)
  {
    for(int i = 0; i < this.attributeNames.size(); i++)
      names.addItem(this.attributeNames.getItem(i));
  }

  /**
   * Adds the names of the namespaces this element declares, in document order.
   */
  public void getNamespaceNames(ArgumentList names)
  {
    collectNamespaceNames(names, false);
  }

  /**
   * Adds the names of the namespaces this element declares; with skipListed, names already in the
   * list are not added again.
   */
  public void collectNamespaceNames(ArgumentList names, boolean skipListed)
  {
    for(int i = 0; i < this.namespaceNames.size(); i++)
    {
      String item = this.namespaceNames.getItem(i);
      if(!skipListed || indexOf(names, item) < 0)
        names.addItem(item);
    }
  }

  private static int indexOf(ArgumentList list, String item)
  {
    for(int i = 0; i < list.size(); i++)
    {
      if(list.getItem(i).equals(item))
        return i;
    }
    return -1;
  }
  // The same lookups for callers that keep their text in TextBuffer3 and StringList2.

  public boolean getAttribute(String name, TextBuffer3 value)
  {
    int i = indexOf(this.attributeNames, name);
    if(i < 0)
      return false;
    value.setText(this.attributeValues.getItem(i));
    return true;
  }

  public boolean getNamespace(String name, TextBuffer3 value)
  {
    int i = indexOf(this.namespaceNames, name);
    if(i < 0)
      return false;
    value.setText(this.namespaceValues.getItem(i));
    return true;
  }

  public void getAttributeNames(StringList2 names)
  {
    for(int i = 0; i < this.attributeNames.size(); i++)
      names.add(this.attributeNames.getItem(i));
  }

  public void getNamespaceNames(StringList2 names)
  {
    collectNamespaceNames(names, false);
  }

  public void collectNamespaceNames(StringList2 names, boolean skipListed)
  {
    for(int i = 0; i < this.namespaceNames.size(); i++)
    {
      String item = this.namespaceNames.getItem(i);
      if(!skipListed || names.indexOf(item) < 0)
        names.add(item);
    }
  }

  /**
   * Adds the values of the namespaces this element declares that the list does not hold yet.
   */
  public void mergeNamespaceValues(StringList2 values)
  {
    for(int i = 0; i < this.namespaceValues.size(); i++)
    {
      String item = this.namespaceValues.getItem(i);
      if(values.indexOf(item) < 0)
        values.add(item);
    }
  }

  /**
   * Sets value to the entry of values at the place of name in names.
   *
   * @return true when names holds it.
   */
  public static boolean findNamespace(StringList2 names, StringList2 values, String name, TextBuffer3 value)
  {
    int i = names.indexOf(name);
    if(i < 0)
      return false;
    value.setText(values.get(i));
    return true;
  }
}

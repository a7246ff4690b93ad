/*
 * Tracks the open XML elements as a stack while parse events arrive. Each element's attributes and
 * namespace declarations are recorded, namespaces are resolved from the innermost element outward,
 * and comma-separated path patterns mark a matched subtree. Depending on the output mode, events
 * inside or outside that subtree are withheld from handleEvent. Only one matched subtree is
 * tracked at a time: its pattern stays in namespaceFlag until the matched element ends.
 */
package LanneTro;

import java.util.Vector;

class ProcessorBase extends ReferenceListener
{
  private Vector processors;
  private Vector transformSpecs;
  private ByteBuf namespaceFlag;
  private int outputMode;
  private TextBuilder valueBuffer = new TextBuilder();

  public ProcessorBase(Object owner, Object lock)
  {
    super(owner, lock);
    this.processors = new Vector();
    this.transformSpecs = new Vector();
    this.namespaceFlag = new ByteBuf();
    try
    {
      // A ConfigException from the reset is ignored, so construction always completes.
      reset();
    }
    catch(ConfigException ex){}
  }

  public void parseTransformSpecs(String specs)
  {
    ArgumentList parts = new ArgumentList();
    // Each comma-separated part becomes its own compiled matcher, and the list replaces any
    // earlier specs.
    tokenizeInto(specs, ",", parts);
    this.transformSpecs.clear();
    for(int i = 0; i < parts.size(); i++)
    {
      PathMatcher matcher = new PathMatcher();
      matcher.compile(parts.getItem(i));
      this.transformSpecs.add(matcher);
    }
  }

  public void setOutputMode(int mode)
  {
    this.outputMode = mode;
  }

  public int getProcessorCount()
  {
    return this.processors.size();
  }

  public String runLastProcessor(String name)
  {
    this.valueBuffer.clear();
    if(this.processors.size() > 0)
      getLastProcessor().getAttribute(name, this.valueBuffer);

    return this.valueBuffer.getText();
  }

  public String findInScope(String key, boolean includeCurrent)
  {
    this.valueBuffer.clear();
    // Searches from the innermost element outward and returns the first value found. Passing false
    // starts at the parent, which is how namespaces inherited from ancestors are found.
    for(int i = includeCurrent ? this.processors.size() - 1 : this.processors.size() - 2; i >= 0; i--)
    {
      if(((Element)this.processors.get(i)).getNamespace(key, this.valueBuffer))
        return this.valueBuffer.getText();

    }

    return this.valueBuffer.getText();
  }

  public String findInScopeFrom(String key, int startIndex)
  {
    this.valueBuffer.clear();
    for(int i = startIndex; i >= 0; i--)
    {
      if(((Element)this.processors.get(i)).getNamespace(key, this.valueBuffer))
        return this.valueBuffer.getText();

    }

    return this.valueBuffer.getText();
  }

  public void applyAllProcessors(ArgumentList names)
  {
    // Walks every ancestor from the parent outward, leaving out the current element.
    for(int i = this.processors.size() - 2; i >= 0; i--)
      ((Element)this.processors.get(i)).collectNamespaceNames(names, true);

  }

  public Element getLastProcessor()
  {
    if(this.processors.size() == 0)
      return null;

    return (Element)this.processors.lastElement();
  }

  public Element getProcessor(int index)
  {
    if(this.processors.size() == 0)
      return null;

    return (Element)this.processors.get(index);
  }

  /**
   * Splits the name into prefix and local part and looks up the namespace bound to that prefix.
   * For "ds:Signature" the key is "xmlns:ds" and the local name "Signature"; an unprefixed name
   * uses "xmlns".
   */
  public boolean matchesNamespace(String qualifiedName, String localName, String namespaceUri)
  {
    ByteBuf namespaceAttribute = new ByteBuf();
    TextBuilder name = new TextBuilder();
    TextBuilder prefix = new TextBuilder();
    splitQualifiedName(qualifiedName, prefix, name);
    if(prefix.length() > 0)
    {
      namespaceAttribute.setText("xmlns:");
      namespaceAttribute.append(prefix.getText());
    }
    else
    {
      namespaceAttribute.setText("xmlns");
    }

    return name.matches(localName) && contains(findInScope(namespaceAttribute.getText(), true), namespaceUri);
  }

  @Override
  public void reset()
  {
    super.reset();
    this.outputMode = 0;
  }

  private void collectAttributes(ArgumentList names, ArgumentList values)
  {
    int count = this.attributes.size();
    for(int i = 0; i < count; i++)
    {
      ByteBuf qualifiedName = new ByteBuf();
      Attribute attribute = (Attribute)this.attributes.get(i);
      String prefix = attribute.getPrefix();
      String localName = attribute.getName();
      String value = attribute.getValue();
      qualifiedName.setText(prefix);
      // A name with no prefix gets no colon, and "ds" with "Id" becomes "ds:Id".
      if(qualifiedName.length() > 0)
        qualifiedName.append(":");

      qualifiedName.append(localName);
      names.addItem(qualifiedName.getText());
      values.addItem(value);
    }

  }

  private void initElement(Element element, String name)
  {
    ArgumentList names = new ArgumentList();
    ArgumentList values = new ArgumentList();
    element.setName(name);
    collectAttributes(names, values);
    for(int i = 0; i < names.size(); i++)
    {
      String attributeName = names.getItem(i);
      String attributeValue = values.getItem(i);
      // Attributes whose names pass matchesPrefix against "xmlns" become namespace declarations;
      // all others become plain attributes.
      if(matchesPrefix(attributeName, "xmlns"))
        element.addNamespace(attributeName, attributeValue);
      else
        element.addAttribute(attributeName, attributeValue);

    }

  }

  private boolean matchTransforms(Element element)
  {
    for(int i = 0; i < this.transformSpecs.size(); i++)
    {
      // Each matcher is updated with every new element, even while a subtree is already matched,
      // so its path state stays current.
      Element parentElement = this.processors.size() < 2 ? null : (Element)this.processors.get(this.processors.size() - 2);
      ((PathMatcher)this.transformSpecs.get(i)).update(parentElement, element);
    }

    // While a matched subtree is open, no new match can start inside it.
    if(this.namespaceFlag.length() > 0)
      return false;

    for(int i = 0; i < this.transformSpecs.size(); i++)
    {
      PathMatcher matcher = (PathMatcher)this.transformSpecs.get(i);
      if(matcher.matches(element))
      {
        this.namespaceFlag.setText(matcher.getPattern());
        return true;
      }
    }

    return false;
  }

  /**
   * Returns true when the current event should be withheld. With no patterns nothing is withheld;
   * mode 0 withholds events outside a matched subtree, mode 1 withholds those inside it, and mode
   * 2 or any other value withholds nothing.
   */
  private boolean drainParser()
  {
    if(this.transformSpecs.size() <= 0)
      return false;

    switch(this.outputMode)
    {
      case 0:
        return this.namespaceFlag.length() == 0;
      case 1:
        return this.namespaceFlag.length() > 0;
      case 2:
        return false;
      default:
        return false;
    }

  }

  @Override
  protected void emitEvent(int eventType, String rawText, String localName, String qualifiedName, String value)
  {
    if(eventType == 1)
    {
      Element created = new Element();
      this.processors.add(created);
      Element element = getLastProcessor();
      initElement(element, qualifiedName);
      // Matching runs before the filter check, so in mode 0 the matched start tag itself is passed
      // on, and in mode 1 it is withheld.
      if(matchTransforms(element))
        element.setMatched(true);

      if(!drainParser())
        handleEvent(eventType, rawText, localName, qualifiedName, value);

    }
    else
    if(eventType == 2)
    {
      // The end event is handled before the flag is cleared and the element popped, so the matched
      // end tag is filtered like the rest of its subtree and the handler still sees the element.
      if(!drainParser())
        handleEvent(eventType, rawText, localName, qualifiedName, value);

      if(getLastProcessor().isMatched())
        this.namespaceFlag.clear();

      this.processors.removeElementAt(this.processors.size() - 1);
    }
    else
    {
      if(!drainParser())
        handleEvent(eventType, rawText, localName, qualifiedName, value);

    }
  }
}

package GardeZa;

/**
 * Collects every xmldsig Signature element of the input as text, with the namespaces declared on
 * its ancestors copied onto its start tag, so each one can be parsed on its own.
 */
class SignatureCollector extends NamespaceStack
{
  private StringList signatureNodes = new StringList();
  private ByteBuffer2 signatureBuffer = new ByteBuffer2();
  private boolean inSignature;

  public SignatureCollector()
  {
    super(null, new Object());
  }

  public void collect(StringList signatures)
  {
    logInfo("Finding all signature elements.");
    this.signatureBuffer.clear();
    this.signatureNodes.clear();
    this.inSignature = false;
    signatures.clear();
    reportProgress(0, 0);
    runPending();
    reportProgress(100, 0);
    logInfo(format("{0} signature elements found.", this.signatureNodes.size()));
    for(int i = 0; i < this.signatureNodes.size(); i++)
    {
      signatures.add(this.signatureNodes.get(i));
      logDebug(format("Signature {0}:", i));
      logDebug(this.signatureNodes.get(i));
    }

    logInfo("Finished finding signature elements.");
  }

  @Override
  protected void handleEvent(int eventType, String rawText, String text, String name, String qualifiedName)
  {
    addProcessedBytes((long)ByteArrays3.toBytes(rawText).length, 0);
    // The end tag is checked before the in-signature copy, so the closing tag ends the capture and
    // is stored with it.
    if(eventType == 2 && matchesNamespace(name, "Signature", "http://www.w3.org/2000/09/xmldsig#"))
    {
      this.inSignature = false;
      this.signatureBuffer.append(rawText);
      this.signatureNodes.add(this.signatureBuffer.getText());
      this.signatureBuffer.clear();
      return;
    }
    if(this.inSignature)
    {
      this.signatureBuffer.append(rawText);
      return;
    }
    // Nested start tags are copied raw; only the outer start tag is rebuilt.
    if(eventType == 1 && matchesNamespace(name, "Signature", "http://www.w3.org/2000/09/xmldsig#"))
    {
      this.inSignature = true;
      ByteBuffer2 startTag = new ByteBuffer2();
      logDebug("Found Signature element, starting to normalize");
      writeStartTag(name, startTag);
      this.signatureBuffer.append(startTag.getText());
      logDebug("Normalize succeeded.");
      logVerbose(format("Signature value with ancestor namespace: {0}", startTag.getText()));
    }
  }

  /**
   * Writes the element's own namespace declarations, then the ones of its ancestors, then its
   * attributes. An inherited name that repeats one of the element's own is not written again.
   */
  private void writeStartTag(String elementName, ByteBuffer2 out)
  {
    StringList attributeNames = new StringList();
    StringList attributeValues = new StringList();
    StringList namespaceNames = new StringList();
    StringList namespaceValues = new StringList();
    StringList ancestorNamespaceNames = new StringList();
    StringList ancestorNamespaceValues = new StringList();
    AttributeTable element = top();
    element.copySecondaryKeysTo(attributeNames);
    element.copyKeysTo(namespaceNames);
    applyAll(ancestorNamespaceNames);
    for(int i = 0; i < ancestorNamespaceNames.size(); i++)
      ancestorNamespaceValues.add(lookup(ancestorNamespaceNames.get(i), false));

    ByteBuffer2 value = new ByteBuffer2();
    for(int i = 0; i < attributeNames.size(); i++)
    {
      value.clear();
      if(element.findSecondary(attributeNames.get(i), value))
        attributeValues.add(value.getText());
      else
        attributeValues.add("");
    }

    for(int i = 0; i < namespaceNames.size(); i++)
    {
      value.clear();
      if(element.findPrimary(namespaceNames.get(i), value))
        namespaceValues.add(value.getText());
      else
        namespaceValues.add("");
    }

    out.append("<");
    out.append(elementName);
    appendAttributes(namespaceNames, namespaceValues, out);
    StringList inheritedNames = new StringList();
    StringList inheritedValues = new StringList();
    for(int i = 0; i < ancestorNamespaceNames.size(); i++)
      if(namespaceNames.indexOf(ancestorNamespaceNames.get(i)) < 0)
      {
        inheritedNames.add(ancestorNamespaceNames.get(i));
        inheritedValues.add(ancestorNamespaceValues.get(i));
      }
    appendAttributes(inheritedNames, inheritedValues, out);
    appendAttributes(attributeNames, attributeValues, out);
    out.append(">");
  }

  private void appendAttributes(StringList names, StringList values, ByteBuffer2 out)
  {
    // Empty names are skipped, and values are written as they are.
    for(int i = 0; i < names.size(); i++)
      if(!sameText(names.get(i), ""))
      {
        out.append(" ");
        out.append(names.get(i));
        out.append("=\"");
        out.append(values.get(i));
        out.append("\"");
      }
  }
}

/*
 * Collects the text of every XML Signature element in the W3C XML Signature namespace from the
 * parsed document. During parsing, each Signature start tag is rewritten with the namespaces it
 * inherits, and everything up to its end tag is captured as raw text. Each captured element is
 * stored as one string, so it can be read without its ancestors.
 */
package LanneTro;

class SignatureFinder extends ProcessorBase
{
  private ArgumentList signatureNodes = new ArgumentList();
  private ByteBuf signatureBuffer;
  private boolean inSignature;

  public SignatureFinder()
  {
    super(null, new Object());
    this.signatureBuffer = new ByteBuf();
  }

  public void findSignatureElements(ArgumentList signatures)
  {
    logInfo("Finding all signature elements.");
    // Clears all state left from an earlier run, so each call reports only the signatures of this
    // parse.
    this.signatureBuffer.clear();
    this.signatureNodes.clear();
    this.inSignature = false;
    signatures.clear();
    reportProgress(0, 0);
    // Parsing happens here, and the captured elements arrive through handleEvent.
    processNext();
    reportProgress(100, 0);
    logInfo(formatInt("{0} signature elements found.", this.signatureNodes.size()));
    for(int i = 0; i < this.signatureNodes.size(); i++)
    {
      signatures.addItem(this.signatureNodes.getItem(i));
      logDebug(formatInt("Signarue {0}:", i));
      logDebug(this.signatureNodes.getItem(i));
    }

    logInfo("Finished finding signature elements.");
  }

  @Override
  protected void handleEvent(int eventType, String rawText, String localName, String qualifiedName, String value)
  {
    // Progress advances by the UTF-8 size of each event's raw text, whether or not the event is
    // captured.
    advanceProgress((long)StringUtil3.toUtf8Bytes(rawText).length, 0);
    // The end-tag check comes first so the closing tag is appended before the capture is stored
    // and reset.
    if(eventType == 2 && matchesNamespace(qualifiedName, "Signature", "http://www.w3.org/2000/09/xmldsig#"))
    {
      this.inSignature = false;
      this.signatureBuffer.append(rawText);
      this.signatureNodes.addItem(this.signatureBuffer.getText());
      this.signatureBuffer.clear();
      return;
    }
    if(this.inSignature)
    {
      this.signatureBuffer.append(rawText);
      return;
    }
    // The start tag is not copied as raw text but rebuilt with inherited namespaces, so the stored
    // fragment resolves its prefixes on its own.
    if(eventType == 1 && matchesNamespace(qualifiedName, "Signature", "http://www.w3.org/2000/09/xmldsig#"))
    {
      this.inSignature = true;
      ByteBuf startTag = new ByteBuf();
      logDebug("Found Signature element, starting to normalize");
      normalizeAncestorNamespaces(qualifiedName, startTag);
      this.signatureBuffer.append(startTag.getText());
      logDebug("Normalize succeeded.");
      logVerbose(formatText("Signature value with ancestor namespace: {0}", startTag.getText()));
    }
  }

  /**
   * Writes the element's own namespaces, then inherited ones, then attributes. An inherited name
   * that repeats one of the element's own is not written again.
   */
  private void normalizeAncestorNamespaces(String elementName, ByteBuf out)
  {
    ArgumentList attributeNames = new ArgumentList();
    ArgumentList attributeValues = new ArgumentList();
    ArgumentList namespaceNames = new ArgumentList();
    ArgumentList namespaceValues = new ArgumentList();
    ArgumentList ancestorNamespaceNames = new ArgumentList();
    ArgumentList ancestorNamespaceValues = new ArgumentList();
    Element element = getLastProcessor();
    element.getAttributeNames(attributeNames);
    element.getNamespaceNames(namespaceNames);
    applyAllProcessors(ancestorNamespaceNames);
    for(int i = 0; i < ancestorNamespaceNames.size(); i++)
      ancestorNamespaceValues.addItem(findInScope(ancestorNamespaceNames.getItem(i), false));

    ByteBuf value = new ByteBuf();
    for(int i = 0; i < attributeNames.size(); i++)
    {
      value.clear();
      if(element.getAttribute(attributeNames.getItem(i), value))
        attributeValues.addItem(value.getText());
      else
        attributeValues.addItem("");
    }

    for(int i = 0; i < namespaceNames.size(); i++)
    {
      value.clear();
      if(element.getNamespace(namespaceNames.getItem(i), value))
        namespaceValues.addItem(value.getText());
      else
        namespaceValues.addItem("");
    }

    // For a ds:Signature with an Id attribute whose parent declares xmlns:ds, the result is
    // <ds:Signature xmlns:ds="..." Id="...">.
    out.append("<");
    out.append(elementName);
    appendAttributes(namespaceNames, namespaceValues, out);
    ArgumentList inheritedNames = new ArgumentList();
    ArgumentList inheritedValues = new ArgumentList();
    for(int i = 0; i < ancestorNamespaceNames.size(); i++)
    {
      boolean own = false;
      for(int j = 0; j < namespaceNames.size(); j++)
        own |= namespaceNames.getItem(j).equals(ancestorNamespaceNames.getItem(i));
      if(!own)
      {
        inheritedNames.addItem(ancestorNamespaceNames.getItem(i));
        inheritedValues.addItem(ancestorNamespaceValues.getItem(i));
      }
    }
    appendAttributes(inheritedNames, inheritedValues, out);
    appendAttributes(attributeNames, attributeValues, out);
    out.append(">");
  }

  private void appendAttributes(ArgumentList names, ArgumentList values, ByteBuf out)
  {
    for(int i = 0; i < names.size(); i++)
      if(!isSameText(names.getItem(i), ""))
      {
        out.append(" ");
        out.append(names.getItem(i));
        out.append("=\"");
        out.append(values.getItem(i));
        out.append("\"");
      }

  }
}

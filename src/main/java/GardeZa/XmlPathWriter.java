/*
 * Builds an XML tree from path expressions such as /a/b[1]@id plus a value, then serializes it.
 * For each step of a path, addPath finds or creates the element with that name and zero-based
 * index, first among the roots and then below a cursor that moves down through children. The last
 * step receives the value or attribute. Empty siblings are padded in so an index lands where
 * asked. Row mode changes how Row elements are grouped, and toString writes the optional
 * declaration and then every root.
 */
package GardeZa;

import java.util.Vector;

public class XmlPathWriter
{
  private boolean declaration;
  private boolean rowMode;
  /**
   * Top-level elements in insertion order; toString writes each in turn.
   */
  private Vector roots;
  /**
   * Cursor used inside addPath, reset to null whenever addPath returns.
   */
  private XmlNode2 current;
  /**
   * Reused by toString, which empties it first.
   */
  StringBuilder buffer;
  
  public XmlPathWriter()
  {
    this.declaration = true;
    
    this.rowMode = false;
    
    this.buffer = new StringBuilder();
    this.roots = new Vector();
  }
  
  /**
   * Pairs paths with values by position. If the sizes differ nothing is added, null entries become
   * empty strings, and a path that throws is skipped.
   */
  public XmlPathWriter(Vector paths, Vector values)
  {
    this.declaration = true;
    
    this.rowMode = false;
    
    this.buffer = new StringBuilder();
    this.roots = new Vector();
    if (paths.size() != values.size()) {
      return;
    }
    for (int i = 0; i < paths.size(); i++) {
      try
      {
        addPath(StringUtil.valueOr((String)paths.get(i), ""),
          StringUtil.valueOr((String)values.get(i), ""));
      }
      catch (Exception e) {}
    }
  }
  
  public void addPath(String path)
    throws ApiException2
  {
    addPath(path, "");
  }
  
  public void addPath(String path, String value)
    throws ApiException2
  {
    addPath(path, value, true);
  }
  
  // Walks the path step by step, creating the elements and attributes that don't exist yet
  public void addPath(String path, String value, boolean cdata)
    throws ApiException2
  {
    try
    {
      // Empty steps, such as the one before a leading '/', are skipped. E.g. the step b[1]@id
      // gives name b, index 1 and attribute id; without brackets the index is 0.
      String[] steps = StringUtil.split(path, false, '/');
      for (int i = 0; i < steps.length; i++)
      {
        String step = steps[i];
        if (!step.equals(""))
        {
          String elementName = getElementName(step);
          int j = 0;
          if (step.indexOf('[') > -1) {
            j = parseIndex(step);
          }
          String attributeName = getAttributeName(step);
          // At root level, the j-th root with a matching name is reused. E.g.
          // /soap:Envelope@xmlns:xsi finds the root made by an earlier /soap:Envelope@xmlns:soap
          // and only adds the attribute.
          if (this.current == null)
          {
            int i2 = -1;
            for (int k = 0; k < this.roots.size(); k++)
            {
              XmlNode2 root = (XmlNode2)this.roots.get(k);
              if ((root.getName().equals(elementName)) && (++i2 == j))
              {
                this.current = root;
                break;
              }
              // In row mode, a root whose first child is Row is taken even if its name differs.
              if ((this.rowMode) && (root.getChildren().size() > 0) &&
                (root.getChild(0).getName().equals("Row")))
              {
                this.current = root;
                break;
              }
            }
            // Outside row mode, empty roots are added until the list holds at least j entries.
            while ((this.rowMode != true) && (this.roots.size() < j)) {
              this.roots.add(new XmlNode2(elementName, "", "", null, cdata));
            }
            if (this.current == null)
            {
              this.current = new XmlNode2(elementName, value, attributeName, null, cdata);
              this.roots.add(this.current);
            }
            else if (!StringUtil.isEmpty(attributeName))
            {
              this.current.addAttribute(attributeName, value);
            }
            else if ((this.rowMode == true) && (j > 0) && (this.current.getChild(0).getName().equals("Row")))
            {
              // In row mode, an indexed step on a root whose first child is Row appends a new Row
              // and descends into it.
              XmlNode2 row = new XmlNode2("Row", value, attributeName, null, cdata);
              this.current.addChild(row);
              this.current = row;
            }
          }
          else
          {
            boolean bool = false;
            int m = -1;
            int n = -1;
            // Counts same-name children in m, starting at -1, and stops once m reaches j, keeping
            // the last match in n. So m equals j only when that child exists.
            for (int i1 = 0; (m < j) && (i1 < this.current.getChildren().size()); i1++) {
              if (this.current.getChild(i1).getName().equals(elementName))
              {
                bool = true;
                m++;
                n = i1;
              }
            }
            // With no such child, fillers run from m to j-2. E.g. m = -1 and j = 2 adds two empty
            // elements, and the new child lands at index 2.
            if (!bool)
            {
              // Row-mode case: each root named like the cursor becomes a Row under the first root,
              // and every other root is then dropped.
              if ((this.rowMode == true) && (this.roots.size() == j) && (elementName.equals("Row")))
              {
                for (int i1 = 0; i1 < this.roots.size(); i1++)
                {
                  XmlNode2 root = (XmlNode2)this.roots.get(i1);
                  if (root.getName().equals(this.current.getName()))
                  {
                    XmlNode2 row = new XmlNode2("Row", root.getValue());
                    ((XmlNode2)this.roots.get(0)).addChild(row);
                    m++;
                  }
                }
                this.roots.setSize(1);
              }
              for (int i1 = m; i1 < j - 1; i1++)
              {
                XmlNode2 filler = new XmlNode2(elementName, "", "", null, cdata);
                
                this.current.addChild(filler);
              }
              XmlNode2 child = new XmlNode2(elementName,
                StringUtil.isEmpty(attributeName) ? value : "", null, null, cdata);
              
              child.addAttribute(attributeName, !StringUtil.isEmpty(attributeName) ? value : "");
              this.current.addChild(child);
              this.current = child;
            }
            else if (m == j)
            {
              // The indexed child exists. On the last step its value or attribute is overwritten,
              // so repeating /a/b/f/b replaces TestFB with TestFC; otherwise the cursor just
              // descends.
              if (i == steps.length - 1)
              {
                this.current = this.current.getChild(n);
                if (!StringUtil.isEmpty(attributeName)) {
                  this.current.addAttribute(attributeName, value);
                } else {
                  this.current.setValue(value);
                }
                this.current.setCdata(cdata);
              }
              else
              {
                this.current = this.current.getChild(n);
              }
            }
            else
            {
              if (m >= j) {
                throw new ApiException2("Invalid Xpath", 
                  "XPath index is invalid.  You have skipped a repeated element.");
              }
              // Fewer than j+1 same-name children exist. In row mode a Row step appends a new Row,
              // descending only if more steps follow.
              if ((this.rowMode == true) && (elementName.equals("Row")))
              {
                XmlNode2 row = new XmlNode2(elementName, value, attributeName, null, cdata);
                
                this.current.addChild(row);
                if (i != steps.length - 1) {
                  this.current = row;
                }
              }
              else if ((this.rowMode == true) && (j > 0) && (this.current.getChild(0).getChildren().size() > 0) && 
                (this.current.getChild(0).getChild(0).getName().equals("Row")))
              {
                // Row mode with Row grandchildren: a new Row goes under the last matching child,
                // and the cursor moves into it.
                this.current = this.current.getChild(n);
                
                XmlNode2 row = new XmlNode2("Row", value, attributeName, null, cdata);
                
                this.current.addChild(row);
                this.current = row;
              }
              else
              {
                // Pads up to index j. E.g. one existing b and step b[2] adds one filler, and the
                // new b lands at index 2.
                for (int i1 = m; i1 < j - 1; i1++)
                {
                  XmlNode2 filler = new XmlNode2(elementName, "", "", null, cdata);
                  
                  this.current.addChild(filler);
                }
                XmlNode2 child = new XmlNode2(elementName, value, attributeName, null, cdata);
                
                this.current.addChild(child);
                this.current = child;
              }
            }
          }
        }
      }
      this.current = null;
    }
    catch (ApiException2 e)
    {
      // Index errors come back as XmlWriterException with an "Error adding XPath" prefix; the
      // finally block resets the cursor either way.
      throw new XmlWriterException("Error adding XPath: " + e.getMessageText());
    }
    finally
    {
      this.current = null;
    }
  }
  
  /**
   * Detaches each root's children before dropping the roots, then resets the cursor and buffer.
   */
  public void clear()
    throws ApiException2
  {
    for (int i = 0; i < this.roots.size(); i++) {
      ((XmlNode2)this.roots.get(i)).clearChildren();
    }
    this.roots.clear();
    this.current = null;
    this.buffer.setLength(0);
  }
  
  /**
   * Returns the text after the first '@', or an empty string. E.g. soap:Envelope@xmlns:soap gives
   * xmlns:soap.
   */
  private String getAttributeName(String step)
  {
    int i = step.indexOf('@');
    if (i == -1) {
      return "";
    }
    return step.substring(i + 1);
  }
  
  /**
   * Parses the text between the first '[' and the first ']' as an int, or "0" when either is
   * missing. E.g. f[1] gives 1, while f[x] raises ApiException2.
   */
  private int parseIndex(String step)
    throws ApiException2
  {
    int i = step.indexOf('[');
    int j = step.indexOf(']');
    String str = "0";
    if ((i >= 0) && (j >= 0)) {
      str = step.substring(i + 1, j);
    }
    try
    {
      return StringUtil.toInt(str);
    }
    catch (Exception e)
    {
      throw new ApiException2("RSBXmlWriter Error", 
        "Illegal XPath, predicate only supports indicies. XPath=" + step);
    }
  }
  
  private String getElementName(String step)
  {
    int i = step.indexOf('[');
    if (i >= 0) {
      return step.substring(0, i);
    }
    if (step.indexOf('@') >= 0) {
      return step.substring(0, step.indexOf('@'));
    }
    return step;
  }
  
  public void setDeclaration(boolean enabled)
  {
    this.declaration = enabled;
  }
  
  /**
   * Row mode only changes how addPath places and groups Row elements.
   */
  public void setRowMode(boolean enabled)
  {
    this.rowMode = enabled;
  }
  
  @Override
  public String toString()
  {
    // The text is rebuilt from the tree on every call.
    this.buffer.setLength(0);
    if (this.declaration) {
      this.buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    }
    for (int i = 0; i < this.roots.size(); i++) {
      ((XmlNode2)this.roots.get(i)).writeTo("", this.buffer);
    }
    return this.buffer.toString();
  }
  
  /**
   * Builds a sample SOAP envelope with namespace attributes and a nested tree that uses indexed
   * and repeated paths, then prints the XML or the error text.
   */
  public static void runExample(String[] args)
  {
    try
    {
      XmlPathWriter writer = new XmlPathWriter();
      writer.addPath("/soap:Envelope@xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
      writer.addPath("/soap:Envelope@xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      writer.addPath("/soap:Envelope@xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
      writer.addPath("/soap:Envelope/soap:Header");
      writer.addPath("/soap:Envelope/soap:Header/RequestHeader@xmlns", "https://adwords.google.com/api/adwords/cm/v201109_1");
      writer.addPath("/soap:Envelope/soap:Header/RequestHeader/authToken@xmlns", "https://adwords.google.com/api/adwords/cm/v201109_1");
      writer.addPath("/soap:Envelope/soap:Header/RequestHeader/authToken", "******");
      
      writer.addPath("/a/b/c");
      writer.addPath("/a/b/d", "TestD");
      writer.addPath("/a/b/e", "TestE");
      writer.addPath("/a/b/f/a", "TestFA");
      writer.addPath("/a/b/f/b", "TestFB");
      writer.addPath("/a/b/f/b", "TestFC");
      writer.addPath("/a/b/f/b[1]", "TestFC");
      writer.addPath("/a/b/f[1]/a", "TestFA");
      writer.addPath("/a/b/f[1]/b", "TestFB");
      writer.addPath("/a/b/f[1]/b", "TestFC");
      writer.addPath("/a/b/f[1]/b[1]", "TestFC");
      writer.addPath("/a/b/f[1]/b[2]", "TestFC");
      writer.addPath("/a/b/f/b", "TestFZ");
      writer.addPath("/a/b/g", "TestG");
      System.out.println(writer.toString());
    }
    catch (ApiException2 e)
    {
      System.out.println(e.getMessageText());
    }
  }
}

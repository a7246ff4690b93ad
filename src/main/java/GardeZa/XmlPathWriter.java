package GardeZa;

import java.util.Vector;

public class XmlPathWriter
{
  private boolean declaration;
  private boolean rowMode;
  private Vector roots;
  private XmlNode2 current;
  StringBuilder buffer;
  
  public XmlPathWriter()
  {
    this.declaration = true;
    
    this.rowMode = false;
    
    this.buffer = new StringBuilder();
    this.roots = new Vector();
  }
  
  /**
   * Pairs paths with values by position. Lists of different length add nothing, and a path that
   * fails is skipped silently.
   */
  public XmlPathWriter(Vector paramVector1, Vector paramVector2)
  {
    this.declaration = true;
    
    this.rowMode = false;
    
    this.buffer = new StringBuilder();
    this.roots = new Vector();
    if (paramVector1.size() != paramVector2.size()) {
      return;
    }
    for (int i = 0; i < paramVector1.size(); i++) {
      try
      {
        addPath(StringUtil.valueOr((String)paramVector1.get(i), ""), 
          StringUtil.valueOr((String)paramVector2.get(i), ""));
      }
      catch (Exception localException) {}
    }
  }
  
  public void addPath(String paramString)
    throws ApiException2
  {
    addPath(paramString, "");
  }
  
  public void addPath(String paramString1, String paramString2)
    throws ApiException2
  {
    addPath(paramString1, paramString2, true);
  }
  
  // Walks the path step by step, creating the elements and attributes that don't exist yet
  public void addPath(String paramString1, String paramString2, boolean paramBoolean)
    throws ApiException2
  {
    try
    {
      String[] arrayOfString = StringUtil.split(paramString1, false, '/');
      for (int i = 0; i < arrayOfString.length; i++)
      {
        String str1 = arrayOfString[i];
        if (!str1.equals(""))
        {
          String str2 = getElementName(str1);
          int j = 0;
          if (str1.indexOf('[') > -1) {
            j = parseIndex(str1);
          }
          String str3 = getAttributeName(str1);
          // The first step is matched against the root list. In row mode a root whose first child
          // is "Row" is reused.
          if (this.current == null)
          {
            int i2 = -1;
            for (int k = 0; k < this.roots.size(); k++)
            {
              XmlNode2 localXmlNode2 = (XmlNode2)this.roots.get(k);
              if ((localXmlNode2.getName().equals(str2)) && (++i2 == j))
              {
                this.current = localXmlNode2;
                break;
              }
              if ((this.rowMode) && (localXmlNode2.getChildren().size() > 0) && 
                (localXmlNode2.getChild(0).getName().equals("Row")))
              {
                this.current = localXmlNode2;
                break;
              }
            }
            // Padding roots with empty nodes lets a higher index such as [2] find something to
            // land on.
            while ((this.rowMode != true) && (this.roots.size() < j)) {
              this.roots.add(new XmlNode2(str2, "", "", null, paramBoolean));
            }
            if (this.current == null)
            {
              this.current = new XmlNode2(str2, paramString2, str3, null, paramBoolean);
              this.roots.add(this.current);
            }
            else if (!StringUtil.isEmpty(str3))
            {
              this.current.addAttribute(str3, paramString2);
            }
            else if ((this.rowMode == true) && (j > 0) && (this.current.getChild(0).getName().equals("Row")))
            {
              XmlNode2 localXmlNode2 = new XmlNode2("Row", paramString2, str3, null, paramBoolean);
              this.current.addChild(localXmlNode2);
              this.current = localXmlNode2;
            }
          }
          else
          {
            boolean bool = false;
            int m = -1;
            int n = -1;
            // m ends as the index of the last matching child counted, capped at the requested
            // index. n is that child's position.
            for (int i1 = 0; (m < j) && (i1 < this.current.getChildren().size()); i1++) {
              if (this.current.getChild(i1).getName().equals(str2))
              {
                bool = true;
                m++;
                n = i1;
              }
            }
            if (!bool)
            {
              if ((this.rowMode == true) && (this.roots.size() == j) && (str2.equals("Row")))
              {
                for (int i1 = 0; i1 < this.roots.size(); i1++)
                {
                  XmlNode2 localXmlNode2 = (XmlNode2)this.roots.get(i1);
                  if (localXmlNode2.getName().equals(this.current.getName()))
                  {
                    XmlNode2 localXmlNode3 = new XmlNode2("Row", localXmlNode2.getValue());
                    ((XmlNode2)this.roots.get(0)).addChild(localXmlNode3);
                    m++;
                  }
                }
                this.roots.setSize(1);
              }
              // Empty siblings fill the gap, so that a requested index such as [2] is placed after
              // the missing earlier ones.
              for (int i1 = m; i1 < j - 1; i1++)
              {
                XmlNode2 localXmlNode2 = new XmlNode2(str2, "", "", null, paramBoolean);
                
                this.current.addChild(localXmlNode2);
              }
              XmlNode2 localXmlNode1 = new XmlNode2(str2, 
                StringUtil.isEmpty(str3) ? paramString2 : "", null, null, paramBoolean);
              
              localXmlNode1.addAttribute(str3, !StringUtil.isEmpty(str3) ? paramString2 : "");
              this.current.addChild(localXmlNode1);
              this.current = localXmlNode1;
            }
            else if (m == j)
            {
              if (i == arrayOfString.length - 1)
              {
                this.current = this.current.getChild(n);
                if (!StringUtil.isEmpty(str3)) {
                  this.current.addAttribute(str3, paramString2);
                } else {
                  this.current.setValue(paramString2);
                }
                this.current.setCdata(paramBoolean);
              }
              else
              {
                this.current = this.current.getChild(n);
              }
            }
            else
            {
              // Reaching here means m is below j, so this check never fires as written.
              if (m >= j) {
                throw new ApiException2("Invalid Xpath", 
                  "XPath index is invalid.  You have skipped a repeated element.");
              }
              if ((this.rowMode == true) && (str2.equals("Row")))
              {
                XmlNode2 localObject = new XmlNode2(str2, paramString2, str3, null, paramBoolean);
                
                this.current.addChild(localObject);
                if (i != arrayOfString.length - 1) {
                  this.current = localObject;
                }
              }
              else if ((this.rowMode == true) && (j > 0) && (this.current.getChild(0).getChildren().size() > 0) && 
                (this.current.getChild(0).getChild(0).getName().equals("Row")))
              {
                this.current = this.current.getChild(n);
                
                XmlNode2 localObject = new XmlNode2("Row", paramString2, str3, null, paramBoolean);
                
                this.current.addChild(localObject);
                this.current = localObject;
              }
              else
              {
                for (int i1 = m; i1 < j - 1; i1++)
                {
                  XmlNode2 localXmlNode1 = new XmlNode2(str2, "", "", null, paramBoolean);
                  
                  this.current.addChild(localXmlNode1);
                }
                XmlNode2 localObject = new XmlNode2(str2, paramString2, str3, null, paramBoolean);
                
                this.current.addChild(localObject);
                this.current = localObject;
              }
            }
          }
        }
      }
      // Each call starts from the roots again.
      this.current = null;
    }
    catch (ApiException2 localApiException2)
    {
      throw new XmlWriterException("Error adding XPath: " + localApiException2.getMessageText());
    }
    finally
    {
      this.current = null;
    }
  }
  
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
  
  private String getAttributeName(String paramString)
  {
    int i = paramString.indexOf('@');
    if (i == -1) {
      return "";
    }
    return paramString.substring(i + 1);
  }
  
  /**
   * Text between '[' and ']' must be an integer. Missing brackets give index 0.
   */
  private int parseIndex(String paramString)
    throws ApiException2
  {
    int i = paramString.indexOf('[');
    int j = paramString.indexOf(']');
    String str = "0";
    if ((i >= 0) && (j >= 0)) {
      str = paramString.substring(i + 1, j);
    }
    try
    {
      return StringUtil.toInt(str);
    }
    catch (Exception localException)
    {
      throw new ApiException2("RSBXmlWriter Error", 
        "Illegal XPath, predicate only supports indicies. XPath=" + paramString);
    }
  }
  
  private String getElementName(String paramString)
  {
    int i = paramString.indexOf('[');
    if (i >= 0) {
      return paramString.substring(0, i);
    }
    if (paramString.indexOf('@') >= 0) {
      return paramString.substring(0, paramString.indexOf('@'));
    }
    return paramString;
  }
  
  public void setDeclaration(boolean paramBoolean)
  {
    this.declaration = paramBoolean;
  }
  
  public void setRowMode(boolean paramBoolean)
  {
    this.rowMode = paramBoolean;
  }
  
  @Override
  public String toString()
  {
    this.buffer.setLength(0);
    if (this.declaration) {
      this.buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    }
    for (int i = 0; i < this.roots.size(); i++) {
      ((XmlNode2)this.roots.get(i)).writeTo("", this.buffer);
    }
    return this.buffer.toString();
  }
  
  public static void runExample(String[] paramArrayOfString)
  {
    try
    {
      XmlPathWriter localXmlPathWriter = new XmlPathWriter();
      localXmlPathWriter.addPath("/soap:Envelope@xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
      localXmlPathWriter.addPath("/soap:Envelope@xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      localXmlPathWriter.addPath("/soap:Envelope@xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
      localXmlPathWriter.addPath("/soap:Envelope/soap:Header");
      localXmlPathWriter.addPath("/soap:Envelope/soap:Header/RequestHeader@xmlns", "https://adwords.google.com/api/adwords/cm/v201109_1");
      localXmlPathWriter.addPath("/soap:Envelope/soap:Header/RequestHeader/authToken@xmlns", "https://adwords.google.com/api/adwords/cm/v201109_1");
      localXmlPathWriter.addPath("/soap:Envelope/soap:Header/RequestHeader/authToken", "******");
      
      localXmlPathWriter.addPath("/a/b/c");
      localXmlPathWriter.addPath("/a/b/d", "TestD");
      localXmlPathWriter.addPath("/a/b/e", "TestE");
      localXmlPathWriter.addPath("/a/b/f/a", "TestFA");
      localXmlPathWriter.addPath("/a/b/f/b", "TestFB");
      localXmlPathWriter.addPath("/a/b/f/b", "TestFC");
      localXmlPathWriter.addPath("/a/b/f/b[1]", "TestFC");
      localXmlPathWriter.addPath("/a/b/f[1]/a", "TestFA");
      localXmlPathWriter.addPath("/a/b/f[1]/b", "TestFB");
      localXmlPathWriter.addPath("/a/b/f[1]/b", "TestFC");
      localXmlPathWriter.addPath("/a/b/f[1]/b[1]", "TestFC");
      localXmlPathWriter.addPath("/a/b/f[1]/b[2]", "TestFC");
      localXmlPathWriter.addPath("/a/b/f/b", "TestFZ");
      localXmlPathWriter.addPath("/a/b/g", "TestG");
      System.out.println(localXmlPathWriter.toString());
    }
    catch (ApiException2 localApiException2)
    {
      System.out.println(localApiException2.getMessageText());
    }
  }
}

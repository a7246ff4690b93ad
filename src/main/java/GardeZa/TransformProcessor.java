package GardeZa;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A processor of a transform pipe that writes the elements it receives in canonical XML form
 * (C14N 1.0 and 1.1 and exclusive C14N, with or without comments): start tags with their
 * namespace declarations and attributes sorted, empty elements written as start and end tag, text
 * and attribute values escaped, and the XML declaration and document type left out.
 */
class TransformProcessor extends NamespaceStack
{
  /**
   * 0 C14N, 1 C14N with comments, 2 exclusive C14N, 3 exclusive C14N with comments, 4 C14N 1.1, 5
   * C14N 1.1 with comments.
   */
  private int algorithm;
  /** When false, text that is only whitespace is left out. */
  private boolean keepWhitespace;
  /** When true, CR LF and lone CR in text become LF. */
  private boolean normalizeLineEndings;
  /** Prefixes that exclusive canonicalization renders as the inclusive kind does. */
  private StringList inclusivePrefixes = new StringList();
  /** One table per written element: namespace declaration name to the URI rendered for it. */
  private Vector rendered = new Vector();
  private int written;
  private boolean rootWritten;

  public TransformProcessor(Object owner, Object lock)
  {
    super(owner, lock);
  }

  public void setAlgorithm(int algorithm)
  {
    this.algorithm = algorithm;
  }

  public void setIncludeComments(boolean value)
  {
    this.algorithm = value ? (this.algorithm | 1) : (this.algorithm & ~1);
  }

  public void setExclusive(boolean value)
  {
    if(value)
      this.algorithm = 2 + (this.algorithm & 1);
    else if(isExclusive())
      this.algorithm = this.algorithm & 1;
  }

  /**
   * The prefixes are separated by spaces or commas; "#default" stands for the default namespace.
   */
  public void setNamespaces(String prefixes)
  {
    split(prefixes == null ? "" : prefixes.replace(',', ' '), " ", this.inclusivePrefixes);
  }

  @Override
  public void reset()
  {
    super.reset();
    // The base constructor resets before this class's fields are set up.
    if(this.rendered != null)
      this.rendered.clear();
    this.written = 0;
    this.rootWritten = false;
  }

  private boolean withComments()
  {
    return this.algorithm == 1 || this.algorithm == 3 || this.algorithm == 5;
  }

  private boolean isExclusive()
  {
    return this.algorithm == 2 || this.algorithm == 3;
  }

  /**
   * Events: 0 and 4 text, 1 start tag, 2 end tag (the qualified name is the last argument), 3
   * comment, 5 processing instruction, 6 marked section (its keyword, then its body), 7 document
   * type.
   */
  @Override
  protected void handleEvent(int type, String raw, String text, String name, String qualifiedName)
  {
    switch(type)
    {
      case 1:
        writeStartTag(qualifiedName);
        break;
      case 2:
        writeEndTag(qualifiedName);
        break;
      case 0:
      case 4:
        writeText(text);
        break;
      case 6:
        // A CDATA section: its body is written as escaped text.
        if(text != null && text.endsWith("CDATA"))
          writeText(name);
        break;
      case 3:
        if(withComments())
          writeOutside("<!--" + text + "-->");
        break;
      case 5:
        writeInstruction(text);
        break;
      default:
        // The document type declaration is not part of the canonical form.
        break;
    }
  }

  /**
   * Comments and processing instructions outside the document element are set apart from it by a
   * line feed.
   */
  private void writeOutside(String text)
  {
    if(this.written > 0)
      writeEvent(3, text);
    else if(!this.rootWritten)
      writeEvent(3, text + "\n");
    else
      writeEvent(3, "\n" + text);
  }

  private void writeInstruction(String text)
  {
    String target = text;
    String data = "";
    int i = text.indexOf(' ');
    if(i > 0)
    {
      target = text.substring(0, i);
      data = text.substring(i + 1).trim();
    }
    // The XML declaration is not a processing instruction of the document.
    if(target.equalsIgnoreCase("xml") || target.length() == 0)
      return;
    writeOutside("<?" + target + (data.length() > 0 ? " " + data : "") + "?>");
  }

  private void writeText(String text)
  {
    if(this.written == 0 || text == null || text.length() == 0)
      return;
    if(!this.keepWhitespace && text.trim().length() == 0)
      return;
    String value = decodeReferences(text);
    if(this.normalizeLineEndings)
      value = value.replace("\r\n", "\n").replace('\r', '\n');
    StringBuilder out = new StringBuilder();
    for(int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch(c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '\r': out.append("&#xD;"); break;
        default: out.append(c);
      }
    }
    writeEvent(0, out.toString());
  }

  private void writeStartTag(String qualifiedName)
  {
    AttributeTable element = top();
    Hashtable inScope = new Hashtable();
    // Inner declarations replace outer ones, so the walk goes from the root inward.
    for(int i = 0; i < depth(); i++)
    {
      AttributeTable level = at(i);
      StringList names = new StringList();
      level.copyKeysTo(names);
      for(int j = 0; j < names.size(); j++)
      {
        ByteBuffer2 uri = new ByteBuffer2();
        level.findPrimary(names.get(j), uri);
        inScope.put(names.get(j), uri.getText());
      }
    }

    Hashtable parentRendered = this.rendered.size() > 0 ? (Hashtable)this.rendered.lastElement() : new Hashtable();
    Hashtable mine = new Hashtable(parentRendered);
    Vector declarations = new Vector();

    StringList attributeNames = new StringList();
    if(element != null)
      element.copySecondaryKeysTo(attributeNames);

    Vector candidates = new Vector();
    if(isExclusive())
    {
      candidates.add(declarationName(prefixOf(qualifiedName)));
      for(int i = 0; i < attributeNames.size(); i++)
      {
        String prefix = prefixOf(attributeNames.get(i));
        if(prefix.length() > 0 && !prefix.equals("xml"))
          candidates.add(declarationName(prefix));
      }
      for(int i = 0; i < this.inclusivePrefixes.size(); i++)
      {
        String prefix = this.inclusivePrefixes.get(i);
        candidates.add(declarationName(prefix.equals("#default") ? "" : prefix));
      }
    }
    else
    {
      for(Enumeration e = inScope.keys(); e.hasMoreElements();)
        candidates.add(e.nextElement());
      if(!candidates.contains("xmlns"))
        candidates.add("xmlns");
    }

    for(int i = 0; i < candidates.size(); i++)
    {
      String key = (String)candidates.get(i);
      if(declarations.contains(key))
        continue;
      String uri = inScope.containsKey(key) ? (String)inScope.get(key) : "";
      // A prefix with no declaration in scope has nothing to render; the default namespace is
      // undeclared with xmlns="" only where an output ancestor declared it.
      if(!inScope.containsKey(key) && !key.equals("xmlns"))
        continue;
      String previous = parentRendered.containsKey(key) ? (String)parentRendered.get(key) : "";
      if(uri.equals(previous))
        continue;
      if(key.equals("xmlns") && uri.length() == 0 && !parentRendered.containsKey(key))
        continue;
      declarations.add(key);
      mine.put(key, uri);
    }
    this.rendered.add(mine);

    // Declarations sort by prefix with the default one first.
    Collections.sort(declarations);

    Vector attributes = new Vector();
    for(int i = 0; i < attributeNames.size(); i++)
      attributes.add(attributeNames.get(i));
    final Hashtable scope = inScope;
    // Attributes sort by namespace URI, then by local name; unqualified ones come first.
    Collections.sort(attributes, new Comparator() {
      public int compare(Object a, Object b)
      {
        String first = (String)a;
        String second = (String)b;
        String firstUri = uriOf(first, scope);
        String secondUri = uriOf(second, scope);
        int byUri = firstUri.compareTo(secondUri);
        return byUri != 0 ? byUri : localOf(first).compareTo(localOf(second));
      }
    });

    StringBuilder out = new StringBuilder();
    out.append('<').append(qualifiedName);
    for(int i = 0; i < declarations.size(); i++)
    {
      String key = (String)declarations.get(i);
      out.append(' ').append(key).append("=\"").append(escapeAttribute((String)mine.get(key))).append('"');
    }
    for(int i = 0; i < attributes.size(); i++)
    {
      String attributeName = (String)attributes.get(i);
      ByteBuffer2 attributeValue = new ByteBuffer2();
      element.findSecondary(attributeName, attributeValue);
      out.append(' ').append(attributeName).append("=\"").append(escapeAttribute(decodeReferences(attributeValue.getText()))).append('"');
    }
    out.append('>');
    this.written++;
    this.rootWritten = true;
    writeEvent(1, out.toString());
  }

  private void writeEndTag(String qualifiedName)
  {
    if(this.rendered.size() > 0)
      this.rendered.removeElementAt(this.rendered.size() - 1);
    if(this.written > 0)
      this.written--;
    writeEvent(2, "</" + qualifiedName + ">");
  }

  private static String prefixOf(String qualifiedName)
  {
    int i = qualifiedName.indexOf(':');
    return i > 0 ? qualifiedName.substring(0, i) : "";
  }

  private static String localOf(String qualifiedName)
  {
    int i = qualifiedName.indexOf(':');
    return i > 0 ? qualifiedName.substring(i + 1) : qualifiedName;
  }

  private static String declarationName(String prefix)
  {
    return prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
  }

  /**
   * Unprefixed attributes have no namespace; xml: attributes belong to the XML namespace.
   */
  private static String uriOf(String attributeName, Hashtable scope)
  {
    String prefix = prefixOf(attributeName);
    if(prefix.length() == 0)
      return "";
    if(prefix.equals("xml"))
      return "http://www.w3.org/XML/1998/namespace";
    String uri = (String)scope.get("xmlns:" + prefix);
    return uri == null ? "" : uri;
  }

  private static String escapeAttribute(String value)
  {
    StringBuilder out = new StringBuilder();
    for(int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch(c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '"': out.append("&quot;"); break;
        case '\t': out.append("&#x9;"); break;
        case '\n': out.append("&#xA;"); break;
        case '\r': out.append("&#xD;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Replaces the five predefined entities and numeric character references with the characters
   * they stand for; any other reference is kept as it is.
   */
  private static String decodeReferences(String text)
  {
    if(text.indexOf('&') < 0)
      return text;
    StringBuilder out = new StringBuilder();
    int i = 0;
    while(i < text.length())
    {
      char c = text.charAt(i);
      int end = c == '&' ? text.indexOf(';', i) : -1;
      if(end < 0)
      {
        out.append(c);
        i++;
        continue;
      }
      String reference = text.substring(i + 1, end);
      String replacement = null;
      if(reference.equals("amp"))
        replacement = "&";
      else if(reference.equals("lt"))
        replacement = "<";
      else if(reference.equals("gt"))
        replacement = ">";
      else if(reference.equals("quot"))
        replacement = "\"";
      else if(reference.equals("apos"))
        replacement = "'";
      else if(reference.startsWith("#"))
      {
        try
        {
          int code = reference.startsWith("#x") || reference.startsWith("#X") ? Integer.parseInt(reference.substring(2), 16) : Integer.parseInt(reference.substring(1));
          replacement = new String(Character.toChars(code));
        }
        catch(IllegalArgumentException ex)
        {
          replacement = null;
        }
      }
      if(replacement == null)
      {
        out.append(c);
        i++;
      }
      else
      {
        out.append(replacement);
        i = end + 1;
      }
    }
    return out.toString();
  }
}

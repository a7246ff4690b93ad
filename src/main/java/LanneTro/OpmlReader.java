/*
 * Parses an OPML file into a DOM and walks it with the PropertyList cursor, reporting each head
 * child as a name/value pair and each body outline, depth first, with its level and attributes.
 * Callbacks reach the listener passed at construction only if it is an OpmlListener; subclasses
 * can override onHeadAttribute and onOutline instead. parseOpml resets the parser before each
 * file.
 */
package LanneTro;

import java.util.Vector;

public class OpmlReader extends ComponentBase
{
  private PropertyList xml = null;
  private OpmlListener listener = null;

  /**
   * A listener of any other type is ignored, leaving the callbacks silent.
   */
  public OpmlReader(Object listener, Object session)
  {
    super(session);
    
    if (listener instanceof OpmlListener)
      this.listener = (OpmlListener)listener;

    xml = new PropertyList(null, session);
  }
  
  @Override
  public void shutdown(boolean forced)
  {
    if (xml != null)
      xml.dispose(forced);
    
    super.shutdown(forced);
  }

  public void parseOpml(String filePath) throws PacketException
  {
    initXml();
    xml.setBuildDom(true);
    xml.parseFile(filePath);
    parseDocument();
  }
  
  public String getText(String xpath) throws PacketException
  {
    return xml.getAttribute(xpath);
  }
  
  public void start() throws PacketException
  {
    initXml();
  }
  
  private void initXml() throws PacketException
  {
    xml.finishDocument();
    xml.setBuildDom(true);
    xml.setCacheContent(true);
  }
  
  /**
   * The root element must be opml, otherwise a PacketException with code 800 is thrown; head and
   * body are each optional.
   */
  private void parseDocument() throws PacketException
  {
    xml.requirePath("/");

    if (!isElement("opml"))
      throw new PacketException(800, "Missing OPML root element.");
      
    if (xml.pathExists("head"))
    {
      xml.requirePath("head");
      
      // Each direct child of head is reported by element name and text, e.g. <title>News</title>
      // as ("title", "News").
      Vector children = xml.getChildNodes();
      
      for (int i=0; i < children.size(); i++)
      {
        XPathNode node = (XPathNode)children.get(i);
        onHeadAttribute(node.getName(), node.getText());
      } 
              
      xml.requirePath("..");
    }

    if (xml.pathExists("body"))
    {
      xml.requirePath("body");
      
      // Positions are 1-based, and each step into "[i]" is undone with ".." so the cursor is back
      // on body when the loop re-reads the child count; non-outline children are skipped.
      for (int i=1; i <= xml.getChildNodes().size(); i++)
      {
        xml.requirePath("[" + i + "]");
        
        if (isElement("outline"))
          parseOutline(0);
          
        xml.requirePath("..");
      }      
              
      xml.requirePath("..");
    }    
  }
  
  /**
   * Known attributes fill their own arguments and default to ""; other names are joined with
   * commas into extra, so attributes text, foo and bar give "foo,bar". The outline is reported
   * before its children, which get level + 1.
   */
  private void parseOutline(int level) throws PacketException
  {   
    StringBuffer extra = new StringBuffer();
    
    String  text = "";
    String  type = "";
    String  title = "";
    String  url = "";
    String  xmlUrl = "";
    String  htmlUrl = "";
    String  created = "";
    String  description = "";
    
    for (int i=0; i < xml.attributes.size(); i++)
    {
      XmlAttribute attr = (XmlAttribute)xml.attributes.elementAt(i);
      
      if (attr.getName().equals("text"))
        text = attr.getValue();
      else if (attr.getName().equals("type"))
        type = attr.getValue();
      else if (attr.getName().equals("title"))
        title = attr.getValue();
      else if (attr.getName().equals("url"))
        url = attr.getValue();
      else if (attr.getName().equals("xmlUrl"))
        xmlUrl = attr.getValue();
      else if (attr.getName().equals("htmlUrl"))
        htmlUrl = attr.getValue();
      else if (attr.getName().equals("created"))
        created = attr.getValue();        
      else if (attr.getName().equals("description"))
        description = attr.getValue();        
      else
      {
        if (extra.length() > 0)
          extra.append(",");

        extra.append(attr.getName());
      }
    }
    
    onOutline(level, text, type, title, url, xmlUrl, htmlUrl, created, description, extra.toString());

    for (int i=1; i <= xml.getChildNodes().size(); i++)
    {
      xml.requirePath("[" + i + "]");
      
      if (isElement("outline"))
        parseOutline(level + 1);
        
      xml.requirePath("..");
    } 
  }
  
  private boolean isElement(String name) throws PacketException
  {
    return xml.getNodeName().equals(name);
  }
  
  protected void onHeadAttribute(String name, String value)
  {
    if (listener != null)
      listener.onHeadAttribute(name, value);
  }
  
  protected void onOutline(
    int    level,
    String text, 
    String type, 
    String title, 
    String url, 
    String xmlUrl, 
    String htmlUrl,
    String created, 
    String description, 
    String extra)
  {
    if (listener != null)
      listener.onOutline(level, text, type, title, url, xmlUrl, htmlUrl, created, description, extra);
  }  
}

/*
 * Models an RSS channel element whose properties are stored as child values addressed by path
 * strings: a slash marks a nested element and an at-sign marks an attribute. Getters and setters
 * pass these paths to getValueAt and setValueAt. reset restores the default generator and docs
 * values. appendImage and appendTextInput write the image and text-input blocks as markup into a
 * StringBuffer.
 */
package LanneTro;

public class RssChannel extends XmlElement
{
  public RssChannel()
  {
    // Builds a channel with an empty title and description; clone relies on this constructor to
    // get an instance before clearing it.
    this("", "");
  }

  public RssChannel(String title, String description)
  {
    super("channel", "");
    // reset runs before the title and description are set, so the defaults it writes do not
    // overwrite them.
    reset();

    dirty = true;
    this.setTitle(title);
    this.setDescription(description);
  }

  /**
   * Calls the superclass reset first and then writes the default generator and docs values, so
   * both are present again after every reset.
   */
  public void reset()
  {
    super.reset();
    setGenerator("IP*Works! Version 8.0 RSS Component");
    setDocs("http://backend.userland.com/rss2");
  }

  /**
   * Each getter returns whatever getValueAt holds for its path. Nothing is parsed or checked here,
   * so height, width and ttl stay strings.
   */
  public String getCategory() throws DriverException
  {
    return (getValueAt("category"));
  }

  public String getCategoryDomain() throws DriverException
  {
    // The "@domain" suffix addresses the domain attribute of the category child, not a child
    // element.
    return (getValueAt("category@domain"));
  }

  public String getCopyright() throws DriverException
  {
    return (getValueAt("copyright"));
  }

  public String getDescription() throws DriverException
  {
    return (getValueAt("description"));
  }

  public String getDocs() throws DriverException
  {
    return (getValueAt("docs"));
  }

  public String getGenerator() throws DriverException
  {
    return (getValueAt("generator"));
  }

  public String getImageDescription() throws DriverException
  {
    // Slash paths such as "image/description" address a child inside the image element.
    return (getValueAt("image/description"));
  }

  public String getImageHeight() throws DriverException
  {
    return (getValueAt("image/height"));
  }

  public String getImageLink() throws DriverException
  {
    return (getValueAt("image/link"));
  }

  public String getImageTitle() throws DriverException
  {
    return (getValueAt("image/title"));
  }

  public String getImageUrl() throws DriverException
  {
    return (getValueAt("image/url"));
  }

  public String getImageWidth() throws DriverException
  {
    return (getValueAt("image/width"));
  }

  public String getLanguage() throws DriverException
  {
    return (getValueAt("language"));
  }

  public String getLastBuildDate() throws DriverException
  {
    return (getValueAt("lastBuildDate"));
  }

  public String getLink() throws DriverException
  {
    return (getValueAt("link"));
  }

  public String getManagingEditor() throws DriverException
  {
    return (getValueAt("managingEditor"));
  }

  public String getPubDate() throws DriverException
  {
    return (getValueAt("pubDate"));
  }

  public String getSkipDays() throws DriverException
  {
    return (getValueAt("skipDays"));
  }

  public String getSkipHours() throws DriverException
  {
    return (getValueAt("skipHours"));
  }

  public String getTextInputDescription() throws DriverException
  {
    return (getValueAt("textInput/description"));
  }

  public String getTextInputLink() throws DriverException
  {
    return (getValueAt("textInput/link"));
  }

  public String getTextInputName() throws DriverException
  {
    return (getValueAt("textInput/name"));
  }

  public String getTextInputTitle() throws DriverException
  {
    return (getValueAt("textInput/title"));
  }

  public String getTitle() throws DriverException
  {
    return (getValueAt("title"));
  }

  public String getTtl() throws DriverException
  {
    return (getValueAt("ttl"));
  }

  public String getWebMaster() throws DriverException
  {
    return (getValueAt("webMaster"));
  }

  /**
   * Setters write through setValueAt without validation, and the append methods read these values
   * back when they build the markup.
   */
  public void setCategory(String category) throws DriverException
  {
    setValueAt("category", category);
  }

  public void setCategoryDomain(String categoryDomain) throws DriverException
  {
    setValueAt("category@domain", categoryDomain);
  }

  public void setCopyright(String copyright) throws DriverException
  {
    setValueAt("copyright", copyright);
  }

  public void setDescription(String description) throws DriverException
  {
    setValueAt("description", description);
  }

  public void setDocs(String docs) throws DriverException
  {
    setValueAt("docs", docs);
  }

  public void setGenerator(String generator) throws DriverException
  {
    setValueAt("generator", generator);
  }

  public void setImageDescription(String description) throws DriverException
  {
    setValueAt("image/description", description);
  }

  public void setImageHeight(String height) throws DriverException
  {
    setValueAt("image/height", height);
  }

  public void setImageLink(String link) throws DriverException
  {
    setValueAt("image/link", link);
  }

  public void setImageTitle(String title) throws DriverException
  {
    setValueAt("image/title", title);
  }

  public void setImageUrl(String url) throws DriverException
  {
    setValueAt("image/url", url);
  }

  public void setImageWidth(String width) throws DriverException
  {
    setValueAt("image/width", width);
  }

  public void setLanguage(String language) throws DriverException
  {
    setValueAt("language", language);
  }

  public void setLastBuildDate(String date) throws DriverException
  {
    setValueAt("lastBuildDate", date);
  }

  public void setLink(String link) throws DriverException
  {
    setValueAt("link", link);
  }

  public void setManagingEditor(String managingEditor) throws DriverException
  {
    setValueAt("managingEditor", managingEditor);
  }

  public void setPubDate(String pubDate) throws DriverException
  {
    setValueAt("pubDate", pubDate);
  }

  public void setSkipDays(String skipDays) throws DriverException
  {
    setValueAt("skipDays", skipDays);
  }

  public void setSkipHours(String skipHours) throws DriverException
  {
    setValueAt("skipHours", skipHours);
  }

  public void setTitle(String title) throws DriverException
  {
    setValueAt("title", title);
  }

  public void setTtl(String ttl) throws DriverException
  {
    setValueAt("ttl", ttl);
  }

  public void setWebMaster(String webMaster) throws DriverException
  {
    setValueAt("webMaster", webMaster);
  }

  /**
   * Writes nothing unless title, url and link are all non-empty. Description, height and width are
   * optional, and each is written only when non-empty. Example: title "Logo" with url set and link
   * "" appends nothing.
   */
  public void appendImage(StringBuffer sb)
  {
    if (getImageTitle().length() == 0 || getImageUrl().length() == 0 || getImageLink().length() == 0)
    {
      return;
    }
    // Values are XML-escaped before they are written, and lines end in CRLF.
    sb.append("<image>\r\n<title>" + escapeXml(getImageTitle()) + "</title>\r\n");
    sb.append("<url>" + escapeXml(getImageUrl()) + "</url>\r\n");
    sb.append("<link>" + escapeXml(getImageLink()) + "</link>\r\n");
    if (getImageDescription().length() > 0)
    {
      sb.append("<description>" + escapeXml(getImageDescription()) + "</description>\r\n");
    }
    if (getImageHeight().length() > 0)
    {
      sb.append("<height>" + escapeXml(getImageHeight()) + "</height>\r\n");
    }
    if (getImageWidth().length() > 0)
    {
      sb.append("<width>" + escapeXml(getImageWidth()) + "</width>\r\n");
    }
    sb.append("</image>\r\n");
  }

  /**
   * All four text-input values must be non-empty or nothing is written. Unlike appendImage, this
   * method appends the values as stored, without escapeXml.
   */
  public void appendTextInput(StringBuffer sb)
  {
    if (getTextInputDescription().length() == 0 || getTextInputLink().length() == 0 || getTextInputName().length() == 0 || getTextInputTitle().length() == 0)
    {
      return;
    }
    sb.append("<textinput>\r\n<description>" + getTextInputDescription() + "</description>\r\n");
    sb.append("<link>" + getTextInputLink() + "</link>\r\n");
    sb.append("<name>" + getTextInputName() + "</name>\r\n");
    sb.append("<title>" + getTextInputTitle() + "</title>\r\n");
    sb.append("</textinput>\r\n");
  }

  /**
   * The ampersand is replaced first, so the entities produced for < and > are not escaped again:
   * "a<b&c" becomes "a&lt;b&amp;c". Quotes are left unchanged.
   */
  private static String escapeXml(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public Object clone()
  {
    // The new instance's default children are removed, and then each child is added to it.
    RssChannel o = new RssChannel();
    o.clear();
    // size and elementAt are read on this channel, so the copy gets the children in the same
    // order.
    for (int i = 0; i < this.size(); i++)
    {
      if (elementAt(i) instanceof Cloneable)
      {
        // A child that implements Cloneable is cloned as an XmlElement; any other child is added
        // as the same object, so the original and the copy share it.
        o.add(((XmlElement) elementAt(i)).clone());
      }
      else
      {
        o.add(elementAt(i));
      }
    }
    return o;
  }
}

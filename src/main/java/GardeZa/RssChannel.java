package GardeZa;

/**
 * RSS channel element; child values are reached through path strings, where "/" names a nested
 * element and "@" an attribute.
 */
public class RssChannel extends FeedElement {


  public RssChannel() {
    this("", "");
  }

  public RssChannel(String title, String description) {
    super("channel", "");
    // Defaults are set before title and description so those two are not overwritten.
    initDefaults();
    modified = true;
    setTitle(title);
    setDescription(description);
  }

  @Override
  public void initDefaults() {
    super.initDefaults();
    // Every new channel gets this generator and docs value; callers must overwrite them to change
    // it.
    setGenerator("Feedware Version 8.0 RSS Component");
    setDocs("http://backend.userland.com/rss2");
  }

  /**
   External resource identifying this channel's category.
   */
  public String getCategory() throws ProtocolException {
    return getElementText("category");
  }

  /**
   The domain attribute of the category.
   */
  public String getCategoryDomain() throws ProtocolException {
    return getElementText("category@domain");
  }

  /**
   Copyright notice for the contents of this channel.
   */
  public String getCopyright() throws ProtocolException {
    return getElementText("copyright");
  }

  /**
   Description of the channel.
   */
  public String getDescription() throws ProtocolException {
    return getElementText("description");
  }

  /**
   A string that points to the documentation for the format used in this RSS file.
   */
  public String getDocs() throws ProtocolException {
    return getElementText("docs");
  }

  /**
   String indicating the program used to generate the channel.
   */
  public String getGenerator() throws ProtocolException {
    return getElementText("generator");
  }

  /**
   Phrase or sentence describing the image.
   */
  public String getImageDescription() throws ProtocolException {
    return getElementText("image/description");
  }

  /**
   The height of the image in pixels.
   */
  public String getImageHeight() throws ProtocolException {
    return getElementText("image/height");
  }

  /**
   The URL of the site to link to.
   */
  public String getImageLink() throws ProtocolException {
    return getElementText("image/link");
  }

  /**
   The title of the image, which must contain the name of the channel (<channel> title>).
   */
  public String getImageTitle() throws ProtocolException {
    return getElementText("image/title");
  }

  /**
   The URL of the GIF, JPEG, or PNG image to use.
   */
  public String getImageUrl() throws ProtocolException {
    return getElementText("image/url");
  }

  /**
   The width of the image in pixels.
   */
  public String getImageWidth() throws ProtocolException {
    return getElementText("image/width");
  }

  /**
   Language the channel is written in.
   */
  public String getLanguage() throws ProtocolException {
    return getElementText("language");
  }

  /**
   Last compile time.
   */
  public String getLastBuildDate() throws ProtocolException {
    return getElementText("lastBuildDate");
  }

  /**
   URL of the site that this RSS channel describes.
   */
  public String getLink() throws ProtocolException {
    return getElementText("link");
  }

  /**
   Email address for the managing editor of the channel.
   */
  public String getManagingEditor() throws ProtocolException {
    return getElementText("managingEditor");
  }

  /**
   The channel's last publication date.
   */
  public String getPubDate() throws ProtocolException {
    return getElementText("pubDate");
  }

  /**
   Days when the client should skip posting articles.
   */
  public String getSkipDays() throws ProtocolException {
    return getElementText("skipDays");
  }

  /**
   Hours when the client should skip posting articles.
   */
  public String getSkipHours() throws ProtocolException {
    return getElementText("skipHours");
  }

  /**
   Description of the text input box.
   */
  public String getTextInputDescription() throws ProtocolException {
    return getElementText("textInput/description");
  }

  /**
   The URL of the CGI script used to process the text input request.
   */
  public String getTextInputLink() throws ProtocolException {
    return getElementText("textInput/link");
  }

  /**
   Name of the text input box.
   */
  public String getTextInputName() throws ProtocolException {
    return getElementText("textInput/name");
  }

  /**
   The button label on the text input box.
   */
  public String getTextInputTitle() throws ProtocolException {
    return getElementText("textInput/title");
  }

  /**
   Title of the channel.
   */
  public String getTitle() throws ProtocolException {
    return getElementText("title");
  }

  /**
   Amount of time (in minutes) providers should cache an RSS feed before requesting it again.
   */
  public String getTtl() throws ProtocolException {
    return getElementText("ttl");
  }

  /**
   The e-mail address of the channel's Web master.
   */
  public String getWebMaster() throws ProtocolException {
    return getElementText("webMaster");
  }

  /**
   External resource identifying this channel's category.
   */
  public void setCategory(String category) throws ProtocolException {
    setElementText("category", category);
  }

  /**
   The domain attribute of the category.
   */
  public void setCategoryDomain(String categoryDomain) throws ProtocolException {
    setElementText("category@domain", categoryDomain);
  }

  /**
   Copyright notice for the contents of this channel.
   */
  public void setCopyright(String copyright) throws ProtocolException {
    setElementText("copyright", copyright);
  }

  /**
   Description of the channel.
   */
  public void setDescription(String description) throws ProtocolException {
    setElementText("description", description);
  }

  /**
   A string that points to the documentation for the format used in this RSS file.
   */
  public void setDocs(String docs) throws ProtocolException {
    setElementText("docs", docs);
  }

  /**
   String indicating the program used to generate the channel.
   */
  public void setGenerator(String generator) throws ProtocolException {
    setElementText("generator", generator);
  }

  /**
   Phrase or sentence describing the image.
   */
  public void setImageDescription(String imageDescription) throws ProtocolException {
    setElementText("image/description", imageDescription);
  }

  /**
   The height of the image in pixels.
   */
  public void setImageHeight(String imageHeight) throws ProtocolException {
    setElementText("image/height", imageHeight);
  }

  /**
   The URL of the site to link to.
   */
  public void setImageLink(String imageLink) throws ProtocolException {
    setElementText("image/link", imageLink);
  }

  /**
   The title of the image, which must contain the name of the channel (<channel> title>).
   */
  public void setImageTitle(String imageTitle) throws ProtocolException {
    setElementText("image/title", imageTitle);
  }

  /**
   The URL of the GIF, JPEG, or PNG image to use.
   */
  public void setImageUrl(String imageUrl) throws ProtocolException {
    setElementText("image/url", imageUrl);
  }

  /**
   The width of the image in pixels.
   */
  public void setImageWidth(String imageWidth) throws ProtocolException {
    setElementText("image/width", imageWidth);
  }

  /**
   Language the channel is written in.
   */
  public void setLanguage(String language) throws ProtocolException {
    setElementText("language", language);
  }

  /**
   Last compile time.
   */
  public void setLastBuildDate(String lastBuildDate) throws ProtocolException {
    setElementText("lastBuildDate", lastBuildDate);
  }

  /**
   URL of the site that this RSS channel describes.
   */
  public void setLink(String link) throws ProtocolException {
    setElementText("link", link);
  }

  /**
   Email address for the managing editor of the channel.
   */
  public void setManagingEditor(String managingEditor) throws ProtocolException {
    setElementText("managingEditor", managingEditor);
  }

  /**
   The channel's last publication date.
   */
  public void setPubDate(String pubDate) throws ProtocolException {
    setElementText("pubDate", pubDate);
  }

  /**
   Days when the client should skip posting articles.
   */
  public void setSkipDays(String skipDays) throws ProtocolException {
    setElementText("skipDays", skipDays);
  }

  /**
   Hours when the client should skip posting articles.
   */
  public void setSkipHours(String skipHours) throws ProtocolException {
    setElementText("skipHours", skipHours);
  }

  /**
   Title of the channel.
   */
  public void setTitle(String title) throws ProtocolException {
    setElementText("title", title);
  }

  /**
   Amount of time (in minutes) providers should cache an RSS feed before requesting it again.
   */
  public void setTtl(String ttl) throws ProtocolException {
    setElementText("ttl", ttl);
  }

  /**
   The e-mail address of the channel's Web master.
   */
  public void setWebMaster(String webMaster) throws ProtocolException {
    setElementText("webMaster", webMaster);
  }

  public void appendImageXml(StringBuffer xml) {
    // The image block is written only when title, url and link are all non-empty; the other fields
    // are optional.
    if (getImageTitle().length() == 0 || getImageUrl().length() == 0 ||
        getImageLink().length() == 0) return;
    // Values are XML-escaped before they are appended.
    xml.append("<image>\r\n<title>" + escapeXml(getImageTitle()) + "</title>\r\n");
    xml.append("<url>" + escapeXml(getImageUrl()) + "</url>\r\n");
    xml.append("<link>" + escapeXml(getImageLink()) + "</link>\r\n");
    if (getImageDescription().length() > 0) xml.append("<description>" +
        escapeXml(getImageDescription()) + "</description>\r\n");
    if (getImageHeight().length() > 0) xml.append("<height>" +
        escapeXml(getImageHeight()) + "</height>\r\n");
    if (getImageWidth().length() > 0) xml.append("<width>" +
        escapeXml(getImageWidth()) + "</width>\r\n");
    xml.append("</image>\r\n");
  }

  private static String escapeXml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public void appendTextInputXml(StringBuffer xml) {
    // The text input block is written only when all four fields are non-empty.
    if (getTextInputDescription().length() == 0 || getTextInputLink().length() == 0 ||
        getTextInputName().length() == 0 || getTextInputTitle().length() == 0) return;
    xml.append("<textinput>\r\n<description>" + getTextInputDescription() + "</description>\r\n");
    xml.append("<link>" + getTextInputLink() + "</link>\r\n");
    xml.append("<name>" + getTextInputName() + "</name>\r\n");
    xml.append("<title>" + getTextInputTitle() + "</title>\r\n</textinput>\r\n");
  }

  @Override
  public Object clone() {
    // Starts from a fresh channel whose default children are removed before the copied ones are
    // added.
    RssChannel retval = new RssChannel();
    retval.clear();
    for (int i = 0; i < size(); i++) {
      // Children that are not Cloneable are shared with the original, not copied.
      if (elementAt(i) instanceof Cloneable) retval.add(((FeedElement)elementAt(i)).clone());
      else retval.add(elementAt(i));
    }
    return retval;
  }

}

/*
 * Keeps an RSS document both as raw bytes and as a parsed model of one channel, its items and its
 * namespace declarations, and moves between the two on demand. The loading paths setXml, loadFile
 * and fetchFeed replace the bytes and call parseXml, which resets the model, detects a declared
 * encoding, parses with XmlParser and walks the kept tree into the channel and items. Edits
 * through setters, setProperty or item insertion mark the feed changed, and getXml, saveFile and
 * postUrl rebuild the bytes with buildXml only when the feed or any item reports a change.
 * Property paths such as "item[2]/title@href" are split and resolved to a node before reading or
 * writing. Network events arriving through the callback interfaces are forwarded to the owner when
 * it implements RssEventListener.
 */
package GardeZa;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of component RssFeed
 */
public class RssFeed extends AbstractRequest implements DocumentCallback, ProtocolEvents {

  /**
   * Indexed by the version field: 0 writes no version attribute and 1 to 3 write the listed
   * strings; parseXml maps a matching attribute back to its index.
   */
  private static final String[] VERSIONS = {"", "0.91", "0.92", "2.0"};

  private static final int[] VERSION_FLAGS = {0, 1, 2, 4};

  private static Hashtable CHANNEL_PROPERTIES = new Hashtable();
  private static Hashtable SPARE_PROPERTIES = new Hashtable();
  private static Hashtable RESERVED_PROPERTIES = new Hashtable();
  private static Hashtable ITEM_PROPERTIES = new Hashtable();

  private RssChannel channel = new RssChannel();
  private Vector namespaces = new Vector();
  private Vector items = new Vector();
  /**
   * Read only while parsing: with 2, a five-item feed keeps its first two items; 0 or any value
   * below -1 keeps none, and changing it does not re-parse.
   */
  private int maxItems = -1; // no limit
  /**
   * Starts at 0, but the constructor's reset call sets it to 3, and each parse starts again from
   * 3.
   */
  private int version = 0;
  /**
   * When non-empty it replaces the default declaration in buildXml, with CRLF added if missing;
   * reset clears it and handleCdata appends to it.
   */
  private String xmlProlog = "";

  /**
   * Holds the last loaded, fetched, posted or built XML; getXml decodes it as is unless isModified
   * asks for a rebuild first.
   */
  private byte[] data = emptyBytes;

  /**
   * Covers feed-level edits only; item edits are tracked by each item's own modified flag, which
   * isModified checks separately.
   */
  private boolean dirty = false;
  private XmlParser parser = null;
  private OpmlParser customProperties = null;
  private boolean checkContentType = true;

  private RssEventListener listener = null;

  /**
   * setValueFormat accepts only 0 or 1; buildXml hands the current value to each modified item
   * before writing it.
   */
  public int valueFormat = 0;

  static {
    // Each known channel element name, with slash paths for image and textInput children, is
    // paired with a PropertyRule in a table shared by all instances.
    TableUtil.put(CHANNEL_PROPERTIES, "title", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "link", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "description", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "language", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "copyright", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "managingEditor", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "webMaster", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "pubDate", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "lastBuildDate", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "docs", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "ttl", new PropertyRule(4, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "generator", new PropertyRule(4, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "rating", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "skipHours", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "skipDays", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "category", new PropertyRule(4, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "cloud", new PropertyRule(2, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "image/description", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "image/url", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "image/title", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "image/link", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "image/width", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "image/height", new PropertyRule(1, 0));
    TableUtil.put(CHANNEL_PROPERTIES, "textInput/title", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "textInput/description", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "textInput/name", new PropertyRule(1, 1));
    TableUtil.put(CHANNEL_PROPERTIES, "textInput/link", new PropertyRule(1, 1));
    TableUtil.put(ITEM_PROPERTIES, "title", new PropertyRule(1, 1));
    TableUtil.put(ITEM_PROPERTIES, "description", new PropertyRule(1, 1));
    TableUtil.put(ITEM_PROPERTIES, "link", new PropertyRule(1, 0));
    TableUtil.put(ITEM_PROPERTIES, "author", new PropertyRule(4, 0));
    TableUtil.put(ITEM_PROPERTIES, "comments", new PropertyRule(4, 0));
    TableUtil.put(ITEM_PROPERTIES, "pubDate", new PropertyRule(4, 0));
    TableUtil.put(ITEM_PROPERTIES, "source", new PropertyRule(2, 0));
    TableUtil.put(ITEM_PROPERTIES, "category", new PropertyRule(2, 0));
    TableUtil.put(ITEM_PROPERTIES, "guid", new PropertyRule(4, 0));
    TableUtil.put(ITEM_PROPERTIES, "enclosure", new PropertyRule(2, 0));
  }

  public RssFeed(Object owner, Object ownerForEvents) {
    super(owner, ownerForEvents);
    // Events are forwarded only when the owner implements RssEventListener; otherwise each
    // forwarding callback below does nothing.
    if (owner instanceof RssEventListener) {
      listener = (RssEventListener) owner;
    }

    setRetryCount(0);
    // Both parsers must exist before reset, which clears them; a ProtocolException from that reset
    // is discarded.
    parser = new XmlParser(this, ownerForEvents);
    TextCodec.setEncoding("UTF-8");
    customProperties = new OpmlParser(this, ownerForEvents);
    try {
      reset();
    } catch (ProtocolException ex) {
    }
  }

  @Override
  public void dispose(boolean close) {
    if (parser != null) {
      parser.dispose();
    }
    if (customProperties != null) {
      customProperties.dispose();
    }
    super.dispose(close);
  }

////////////////////////////////////////////////////////////////////////////

  public void setXml(String xmlString) throws ProtocolException {
    // parseXml resets the channel, items and namespaces first, so edits not yet written out are
    // discarded.
    data = StringUtil4.toBytes(xmlString);
    parseXml();
  }

  public String getXml() {
    // If building fails, the exception message replaces the stored bytes, so that text is returned
    // in place of XML.
    if (isModified()) {
      try {
        buildXml();
      } catch (ProtocolException ex) {
        data = StringUtil4.toBytes(ex.getMessage());
      }
    }
    return TextCodec.decode(data);
  }

  private boolean isModified() {
    if (dirty) {
      return true;
    }
    // Any item with its modified flag set makes the whole feed count as modified, even when dirty
    // is false.
    for (int i = 0; i < items.size(); i++) {
      if ((getItem(i)).modified) {
        return true;
      }
    }
    return false;
  }

////////////////////////////////////////////////////////////////////////////

  public void setVersion(int version) throws ProtocolException {
    // Accepts 0 to 3, the indices of VERSIONS; anything else raises error 230.
    if ((version >= 0) && (version <= 3)) {
      this.version = version;
      dirty = true;

    } else {
      throw new ProtocolException(230, "Invalid RSS version.");
    }
  }

  public int getVersion() {
    return version;
  }

////////////////////////////////////////////////////////////////////////////

  public NamespaceDecl getNamespace(int index) throws ProtocolException {
    ensureNamespace(index);
    return (NamespaceDecl) namespaces.elementAt(index);
  }

  /**
   * Checks if the given index points to a valid element of the namespaces list and creates a NamespaceDecl object in that position if the slot was empty.
   *
   * @param index The namespace index to verify.
   */
  void ensureNamespace(int index) throws ProtocolException {
    // Slots holding null get an empty NamespaceDecl, so callers such as buildXml can read any
    // index below the size.
    if (index < 0 || index >= namespaces.size()) throw new ProtocolException(232, "Invalid array index.");
    if (namespaces.elementAt(index) == null) namespaces.setElementAt(new NamespaceDecl(), index);
  }

  /**
   * Returns the live vector; each parse clears it and then replaces it with the parser's vector,
   * so a reference held from before ends up empty.
   */
  public Vector getNamespaces() {
    return namespaces;
  }

////////////////////////////////////////////////////////////////////////////

  public RssChannel getChannel() {
    return channel;
  }

  public void setChannel(RssChannel channel) {
    this.channel = channel;
    dirty = true;
  }

////////////////////////////////////////////////////////////////////////////

  public Vector getItems() {
    // The live vector is returned: changes made through it skip insertItem's range check and do
    // not set dirty.
    return items;
  }

  public int getItemCount() {
    return items.size();
  }

  private void checkItemIndex(int index) throws ProtocolException {
    if ((index < 0) || (index >= items.size())) {
      throw new ProtocolException(232, "Invalid array index.");
    }
  }

  private RssItem getItem(int index) throws ProtocolException {
    checkItemIndex(index);
    return (RssItem) items.get(index);
  }

////////////////////////////////////////////////////////////////////////////

  public void setValueFormat(int valueFormat) throws ProtocolException {
    if (valueFormat != 0 && valueFormat != 1) {
      throw new ProtocolException(202, "Invalid value for ValueFormat.");
    }
    this.valueFormat = valueFormat;
  }

  public int getValueFormat() {
    return valueFormat;
  }

////////////////////////////////////////////////////////////////////////////

  @Override
  protected String getOrSetProperty(ConfigEntry line) throws ProtocolException {
    // Each known key is handled here through ConfigEntry.matches; unknown keys, and reads of
    // ItemAdditionalData, fall through to the superclass.
    String result = "";
    if (line.matches("ValueFormat")) {
      if (line.isGet()) {
        result = "" + getValueFormat();
      } else {
        setValueFormat(line.getInt());
      }
    } else if (line.matches("GetPropertyCount")) {
      result = getPropertyCount(line.getValue());
    } else if (line.matches("MaxItems")) {
      if (line.isGet()) {
        result = "" + maxItems;
      } else {
        // No range check and no re-parse: the new limit applies at the next parse.
        maxItems = line.getInt();
      }
    } else if (line.matches("XMLProlog")) {
      if (line.isGet()) {
        result = xmlProlog;
      } else {
        xmlProlog = line.getValue();
        dirty = true;
      }
    } else if (line.matches("ItemAdditionalData") && !line.isGet()) {
      // Zero-based here, unlike the one-based item[N] paths; an index outside the current items is
      // ignored without error.
      int index = line.getIndex();
      if ((index >= 0) && (index < items.size())) {
        ((RssItem) items.elementAt(index)).setAdditionalData(line.getValue());
      }
    } else if (line.matches("CheckContentType")) {
      if (line.isGet()) {
        result = "" + checkContentType;
      } else {
        checkContentType = line.getBoolean();
      }
    } else {
      result = super.getOrSetProperty(line);
    }
    return result;
  }

////////////////////////////////////////////////////////////////////////////

  private String getPropertyCount(String path) {
    // Unlike getProperty, no channel/ prefix is added for image or textInput paths, and any
    // @attribute part is dropped.
    String[] parts = splitPath(path);
    FeedElement elem = resolveNode(parts[0]);
    return elem.countProperties(parts[1]);
  }

  /**
   * Returns node, property and attribute: "item[2]/title@href" gives item[2], title, href; "title"
   * gives channel, title and an empty attribute; only the first slash splits, so
   * "channel/image/url" keeps image/url as the property.
   */
  private String[] splitPath(String path) throws ProtocolException {
    String[] parts = new String[3];

    int slashIndex = path.indexOf("/");
    // A slash at position 0 also selects channel, and the path keeps that slash, so "/title" gives
    // the property name "/title".
    if (slashIndex <= 0) {
      parts[0] = "channel"; // channel
      slashIndex = 0;
    } else if (slashIndex > 0) {
      parts[0] = path.substring(0, slashIndex); // node name, e.g. channel or item[1]
      path = path.substring(slashIndex + 1);
    }
    int atIndex = path.indexOf("@");
    if (atIndex < 0) {
      parts[1] = path; // plain property name
      parts[2] = "";     // no attribute name
    } else {
      parts[1] = path.substring(0, atIndex);  // property name
      parts[2] = path.substring(atIndex + 1); // attribute name of the property element
    }
    return parts;
  }

  public String getProperty(String path) throws ProtocolException {
    // Without this prefix, "image/url" would split into the node image, which resolveNode rejects
    // with error 233; the check ignores case.
    if (path.toLowerCase().startsWith("image") ||
        path.toLowerCase().startsWith("textinput")) {
      path = "channel/" + path; // correcting path for image and textInput
    }
    String[] parts = splitPath(path);

    FeedElement element = resolveNode(parts[0]);
    FeedElement attr = element.findChild(parts[1]);
    if (attr == null) {
      throw new ProtocolException(233, "Invalid property name (" + path + ").");
    }

    // An @attribute part reads that attribute instead of the text, and a missing attribute is
    // error 233 rather than an empty string.
    if (parts[2].length() > 0) {
      String attrValue = attr.getAttribute(parts[2]);
      if (attrValue == null) {
        throw new ProtocolException(233, "Invalid attribute name (" + path + ").");
      }
      return attrValue;
    }
    return attr.getText();
  }

  public void setProperty(String path, String value) throws ProtocolException {
    if (path.toLowerCase().startsWith("image") || path.toLowerCase().startsWith("textinput")) {
      path = "channel/" + path; // correcting path for image and textInput
    }
    String[] parts = splitPath(path);

    FeedElement element = resolveNode(parts[0]);
    FeedElement attr = element.findChild(parts[1]);
    // Properties are not created on demand: an unknown name fails with 233 before anything
    // changes.
    if (attr == null) {
      throw new ProtocolException(233, "Invalid property name (" + path + ").");
    }
    if (parts[2].length() > 0) {
      attr.setAttribute(parts[2], value);
    } else {
      attr.setText(value);
    }

    // Set even when the value is unchanged.
    dirty = true;
  }

////////////////////////////////////////////////////////////////////////////

  /*
 * Fired by user to load RSS feed from the given Endpoint
 */
  public void fetch(String url) throws ProtocolException {
    // Only stores the response bytes; the model is not parsed, so getXml returns these bytes
    // unless the feed is marked modified.
    getUrl(url);
    data = StringUtil4.copy(getTransferredData());
  }

  /*
 * Sends the current XML as the request body and keeps the response data.
 */
  @Override
  public void postUrl(String delimiter) throws ProtocolException {
    // getXml rebuilds first if needed; afterwards data holds the response, while the channel and
    // items still describe the posted feed.
    setPostData(TextCodec.encode(getXml()));
    super.postUrl(delimiter);
    data = StringUtil4.copy(getTransferredData());
  }

  /*
 * Fetches the feed and parses the received data.
 */
  public void fetchFeed(String message) throws ProtocolException {
    fetch(message); // centralized processing
    // The fetched bytes are already stored when Atom content is rejected, so data no longer
    // matches the parsed model.
    if (checkContentType && StringUtil4.containsIgnoreCase(getContentType(), "application/atom+xml")) {
      throw new ProtocolException(230, "Cannot parse Atom data.");
    }
    parseXml();
  }

////////////////////////////////////////////////////////////////////////////

  public void addItem(String title, String link, String description) throws ProtocolException {
    // Inserts at index 0, so each new item comes before the existing ones.
    insertItem(0, title, link, description);
  }

  public void insertItem(int index, String title, String link, String description) throws ProtocolException {
    // With no items only 0 is accepted; with n items 0 to n-1, so 3 items reject index 3 and an
    // item cannot be appended at the end here.
    if ((index < 0) || ((getItemCount() > 0) && (index >= getItemCount()))) {
      throw new ProtocolException(202, "Index must be between 0 and ItemCount.");
    }
    RssItem item = new RssItem(title, link, description);
    items.insertElementAt(item, index);
    dirty = true;
  }

  public void addNamespace(String name, String value) throws ProtocolException {
    namespaces.add(new NamespaceDecl(value, name));
    dirty = true;
  }

  /*
 * Resets the RSS object
 */
  @Override
  public void reset() throws ProtocolException {
    // maxItems, checkContentType, the listener and the text encoding are left as they are.
    channel.reset();
    items.clear();
    data = emptyBytes;
    version = 3;
    namespaces.clear();
    parser.clear();
    // parseChildren walks parser.rootNode after parsing, which relies on the tree being kept.
    parser.setKeepTree(true);
    xmlProlog = "";
    dirty = false;
    setValueFormat(0);
    customProperties.reset();
  }

  public String getCustomProperty(String oldName) throws ProtocolException {
    return customProperties.get(oldName);
  }

  public void setCustomProperty(String name) throws ProtocolException {
    customProperties.set(name);
  }

////////////////////////////////////////////////////////////////////////////

  /*
 * Load Rss Document
 */
  public void loadFile(String localFile) throws ProtocolException {
    ByteArrayBuilder buffer = new ByteArrayBuilder();
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(localFile));
      // Reads in 16 KiB chunks until read returns -1; an open or read failure becomes error 305
      // and leaves data unchanged.
      byte[] bytes = new byte[16384];
      int readCount = 0;
      while ((readCount = in.read(bytes, 0, bytes.length)) > 0) {
        buffer.append(bytes, 0, readCount);
      }
    } catch (IOException ex) {
      throw new ProtocolException(305, "Can't read file \"" + localFile + "\".");
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException ex) {
      }
    }
    // Parsed only after the file is closed, replacing the whole model.
    data = buffer.toByteArray();
    parseXml();
  }

  /*
 * Save Rss Document
 */
  public void saveFile(String localFile) throws ProtocolException {
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(localFile));
      // Writes getXml's result, so a failed rebuild saves the error message text; write failures
      // become error 304.
      out.write(TextCodec.encode(getXml()));
    } catch (IOException ex) {
      throw new ProtocolException(304, "Can't write to file \"" + localFile + "\".");
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException ex) {
      }
    }
  }

////////////////////////////////////////////////////////////////////////////

  private FeedElement resolveNode(String nodeName) throws ProtocolException {
    FeedElement result;
    // Accepts "channel" or "item[N]" in any case; N is one-based, so "item[1]" is the first item.
    if (nodeName.equalsIgnoreCase("channel")) {
      result = channel;
    } else if (nodeName.toLowerCase().startsWith("item")) {
      int square1 = -1;
      int square2 = -1;
      // A bare "item" leaves square2 at -1 and gets 232; a name like "items" fails the '[' check
      // with 233.
      if (nodeName.length() > 4) {
        if (nodeName.charAt(4) == '[') {
          square1 = 4;
          square2 = nodeName.indexOf("]", square1);
        } else {
          throw new ProtocolException(233, "Invalid property name (" + nodeName + ").");
        }
      }
      if (square2 > -1) {
        // A non-numeric N throws NumberFormatException from parseInt, and an N outside 1 to the
        // item count makes Vector.elementAt throw ArrayIndexOutOfBoundsException; neither is
        // wrapped in a ProtocolException.
        int index = Integer.parseInt(nodeName.substring(square1 + 1, square2)) - 1;
        result = (FeedElement) items.elementAt(index);
      } else {
        throw new ProtocolException(232, "Invalid array index.");
      }
    } else {
      throw new ProtocolException(233, "Invalid property name (" + nodeName + ").");
    }
    return result;
  }

  /*
 * Builds Rss XML representation
 */
  private void buildXml() throws ProtocolException {
    // building <rss>, including xmlns namespace declarations
    String versionStr = (version != 0) ? "version=\"" + VERSIONS[version] + "\"" : "";
    // An empty generator is filled with a default on the channel itself, so the change persists
    // after building.
    if (channel.getGenerator().equals("")) channel.setGenerator("IP*Works! Version 7.0 RSS Component");
    StringBuffer out = new StringBuffer();
    if (xmlProlog != null && xmlProlog.length() > 0) {
      out.append(xmlProlog);
      if (!xmlProlog.endsWith("\r\n")) {
        out.append("\r\n");
      }
    } else {
      out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
    }
    out.append("<rss " + versionStr);
    // Each namespace becomes xmlns="uri", or xmlns:prefix="uri" when it has a prefix.
    for (int i = 0; i < namespaces.size(); i++) {
      NamespaceDecl ns = getNamespace(i);
      out.append(" xmlns");
      if (ns.getPrefix().length() > 0) {
        out.append(":");
        out.append(ns.getPrefix());
      }
      out.append("=\"");
      out.append(ns.getUri());
      out.append("\"");
    }
    out.append(">\r\n");
    channel.appendHeader(out);
    channel.appendProperties(out);
    channel.appendImageXml(out);
    channel.appendTextInputXml(out);

    for (int i = 0; i < items.size(); i++) {
      if (getItem(i).modified) {
        // modified items are written from their properties
        ((FeedElement) items.elementAt(i)).setValueFormat(getValueFormat());
        ((FeedElement) items.elementAt(i)).writeTo(out);
      } else {
        // unmodified items keep their raw XML
        out.append(getItem(i).getRawXml());
      }
    }

    channel.appendFooter(out);

    out.append("</rss>\r\n");

    // The built text replaces data, so later getXml calls decode it until another edit.
    data = StringUtil4.toBytes(out.toString());
    dirty = false;
  }

  /*
 * Parse Rss XML representation
 */
  private void parseXml() throws ProtocolException {
    String xml = TextCodec.decode(data);
    String encoding = null;
    // Finds a declared encoding: with <?xml version="1.0" encoding="ISO-8859-1"?> idx lands just
    // after encoding=" and the value runs to the next quote; only the first encoding=" in the text
    // is checked, and it must start before the declaration's closing >.
    int xmldecl = xml.indexOf("<?xml");
    int idx = xml.indexOf("encoding=\"");
    if (idx > 0) {
      idx += 10;
    }
    if ((xmldecl >= 0) && (idx > 0) && (idx < xml.indexOf(">", xmldecl))) {
      encoding = xml.substring(idx, xml.indexOf("\"", idx));
      TextCodec.setEncoding(encoding);
      // After Encoding changed, recode xml from data
      xml = TextCodec.decode(data);
    }
    // reset empties data and xmlProlog, so the bytes are copied and restored; reset runs before
    // parse, so anything callbacks add to the prolog during parsing is kept.
    byte[] currentData = StringUtil4.copy(data);
    reset();
    data = currentData;
    if (xml != null && xml.length() > 0) {
      // strip the leading marker characters
      if (xml.startsWith("\u0239\u0187\u0191")) {
        xml = xml.substring("\u0239\u0187\u0191".length());
      }

      parser.parse(xml);
      // The version defaults to 3 and changes only when the attribute exactly equals an entry of
      // VERSIONS.
      version = 3;
      parser.select("/");
      namespaces = parser.getNamespaces();
      String versionStr = parser.getAttribute("version");
      for (int i = 0; i < VERSIONS.length; i++) {
        if (VERSIONS[i].equals(versionStr)) {
          version = i;
        }
      } // versions not listed keep the default
      parseChildren(null, parser.rootNode);
    }
    dirty = false;
  }

  private void parseChildren(FeedElement parent, XmlElement node) throws ProtocolException {
    // Walks siblings one by one, matching names case-insensitively; channel, image, textInput and
    // item recurse, while other elements are wrapped and attached to the parent without recursion
    // here.
    XmlElement child = node.getFirstChild();
    while (child != null) {
      String nodeName = child.getName();
      XmlElement element = null;
      if (nodeName.equalsIgnoreCase("channel")) {
        channel.load(parser, child, false);
        parseChildren(channel, child);

      } else if (nodeName.equalsIgnoreCase("image")) {
        // Children of image and textInput are attached to the channel itself, not to a separate
        // image or textInput node.
        parseChildren(channel, child);

      } else if (nodeName.equalsIgnoreCase("textInput")) {
        parseChildren(channel, child);

      } else if (nodeName.equalsIgnoreCase("item")) {
        RssItem item = new RssItem(parser, child, false);
        // An item beyond maxItems is still built and its children parsed, but it is never added to
        // items.
        if (maxItems == (-1) || items.size() < maxItems) {
          items.add(item);
        }
        parseChildren(item, child);
      } else {
        // additional custom namespaces
        FeedElement xmlElem = new FeedElement(parser, child, true);
        // At the top level the parent is null, so unrecognised elements there are dropped.
        if (parent != null) {
          parent.add(xmlElem);
        }

      }
      child = child.getNextSibling();
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  @Override
  public void fireError(int errorCode, String description) {
    // Each forwarding method below drops the event when no listener is set.
    if (listener != null) {
      listener.fireError(errorCode, description);
    }
  }

  @Override
  public void onLog(String text, int flags, String params, String language) {
    if (listener != null) {
      // The language argument is not passed on.
      listener.fireLog(text, flags, params);
    }
  }

  @Override
  public void onStatus(int statusCode, String description) {
    if (listener != null) {
      listener.fireStatus(statusCode, description);
    }
  }

  @Override
  public void fireStartTransfer(int inputState) {
    if (listener != null) {
      listener.fireStartTransfer(inputState);
    }
  }

  @Override
  public void fireTransfer(int inputState, long count, byte[] buffer) {
    if (listener != null) {
      // inputState indexes transferProgress to turn the byte count into a percentage for the
      // listener.
      listener.fireTransfer(inputState, count, transferProgress[inputState].percentOf(count), buffer);
    }
  }

  @Override
  public void fireEndTransfer(int outputState) {
    if (listener != null) {
      listener.fireEndTransfer(outputState);
    }
  }

  @Override
  public void onMessage(int messageId, String message) {
    if (listener != null) {
      listener.fireMessage(messageId, message);
    }
  }

  @Override
  public void onProxy(String host, String proxyInfo) {
    if (listener != null) {
      listener.fireProxy(host, proxyInfo);
    }
  }

  @Override
  public void fireRedirect(String host, boolean[] accept) {
    if (listener != null) {
      listener.fireRedirect(host, accept);
    }
  }

  @Override
  public void onCertificate(String altName, String certEncoded, String certSubject, String certIssuer, String status, boolean hostMatched) {
    if (listener != null) {
      listener.fireCertificate(altName, certEncoded, certSubject, certIssuer, status, hostMatched);
    }
  }

  @Override
  public void onConnected(String host, int port, String data) {
    if (listener != null) {
      listener.fireConnected(host, port, data);
    }
  }

  @Override
  public void onStateInfo(int inputState, String status, String checksum) {
    if (listener != null) {
      listener.fireStateInfo(inputState, status, checksum);
    }
  }

  public void onConnectionInfo(String pendingDataLengthString, String connection) {
    if (listener != null) {
      listener.fireConnectionInfo(pendingDataLengthString, connection);
    }
  }

  public void onResponseHeaders(int statusCode, String description, String statusText, String url, String keepAlive, String date, String expires, String lastModified, String etag, String location) {
    if (listener != null) {
      listener.fireResponseHeaders(statusCode, description, statusText, url, keepAlive, date, expires, lastModified, etag, location);

    }
  }

  /* Document events */

  public void handleStart(String systemId) {}

  /**
   * The parser's other document callbacks do nothing here; content is read afterwards from the
   * kept tree in parseChildren.
   */
  public void handleEnd(String systemId) {}

  public void handleElement(String systemId, String eventData, String parent, boolean attributesAdded) {
  }

  public void handleText(String content) {
  }

  public void handleAttributes(String name, String[] values) {
  }

  public void handleComment(String content) {
  }

  public void handleWarning(String message) {
  }

  /**
   * Appending means content such as xml-stylesheet href='a.xsl' becomes <?xml-stylesheet
   * href='a.xsl'?> plus CRLF, and a non-empty prolog later replaces buildXml's default
   * declaration.
   */
  public void handleCdata(String content) {
    // processing instructions are kept in the prolog
    xmlProlog += "<?" + content + "?>\r\n";
  }

  public void handleProperty(String target, String data) {
  }

  public void handleDeclaration(String systemId, String data, String publicId, boolean standalone) {
  }

  public void handleEntity(String entity, String attName) {
  }
}

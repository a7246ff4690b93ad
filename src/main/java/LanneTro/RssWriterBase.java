package LanneTro;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XML reader: an item is one element whose children hold its attributes. write() puts each
 * input attribute the prefix selects as a child element (one per value; "name@attr" values become
 * the XML attribute attr of that element), read() sets the text and the XML attributes of the
 * children of the first item element in the output row. RssItemWriter and AtomEntryWriter keep the
 * attributes of their namespace under their own element.
 */
class RssWriterBase extends FeedReader {

  /**
   * Attribute groups that a subclass writes itself; writeContent leaves them out.
   */
  protected Vector prefixes = new Vector();

  /**
   * The text of the item element outside its children, as read() last found it.
   */
  protected StringBuffer body = new StringBuffer();

  @Override
  public void init() {
    this.body = new StringBuffer();
  }

  /**
   * The name of the element that holds the item.
   */
  protected String getElementName() {
    return "item";
  }

  /**
   * The namespace prefix of the attributes the format reads and writes, or "" for all.
   */
  protected String getChannelName() {
    return "";
  }

  @Override
  public void read(InputStreamReader reader) throws FunctionException {
    prepare();
    Element item;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document document = factory.newDocumentBuilder().parse(new InputSource(reader));
      item = document.getDocumentElement();
      if (!item.getTagName().equals(getElementName())) {
        NodeList items = document.getElementsByTagName(getElementName());
        if (items.getLength() > 0) {
          item = (Element) items.item(0);
        }
      }
    } catch (Exception e) {
      throw new FunctionException("rsb:read", "Unable to read the item from the file: " + e.getMessage());
    }

    TokenStore target = getTarget();
    for (Node node = item.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
        this.body.append(node.getNodeValue());
        continue;
      }
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element child = (Element) node;
      String name = toAttributeName(child.getTagName());
      NamedNodeMap attributes = child.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Node attribute = attributes.item(i);
        if (!attribute.getNodeName().startsWith("xmlns")) {
          target.setString(name + "@" + attribute.getNodeName(), attribute.getNodeValue());
        }
      }
      target.setString(name, child.getTextContent());
    }
  }

  @Override
  public void write(OutputStreamWriter writer) throws FunctionException {
    prepare();
    try {
      writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      writer.write("<" + getElementName() + ">");
      writeContent(writer);
      writer.write("</" + getElementName() + ">");
    } catch (IOException e) {
      throw new FunctionException("rsb:write", "Unable to write to file.");
    }
  }

  /**
   * Writes the input attributes: for XML those the prefix selects, for RSS and Atom those of their
   * namespace, each group of prefixes left out.
   */
  protected void writeContent(OutputStreamWriter output) throws FunctionException, IOException {
    MetadataRow item = getItemSource().currentItem();
    String[] names;
    if (getChannelName().length() > 0) {
      names = item.getValues(getChannelName() + ":*");
    } else {
      String prefix = getContext().getStringValue("prefix");
      if (prefix == null || prefix.equals("")) {
        names = item.getPropertyNames();
      } else {
        names = item.getValues(prefix.indexOf(':') == -1 ? prefix + ":*" : prefix);
      }
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < names.length; i++) {
      // "name@attr" values go out with the element of name.
      if (names[i].indexOf('@') == -1 && !isGroup(names[i])) {
        appendField(item, buffer, names[i]);
      }
    }
    output.write(buffer.toString());
  }

  private boolean isGroup(String name) {
    for (int i = 0; i < this.prefixes.size(); i++) {
      if (((String) this.prefixes.get(i)).equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Appends one element per value of the attribute, with its "name@attr" values of the same
   * position as XML attributes.
   */
  private void appendField(MetadataRow item, StringBuffer buffer, String name) throws FunctionException {
    String element = toElementName(name);
    String[] attributeNames = item.getValues(name + "@*");
    int count = item.getIntProperty(name);
    if (count < 1) {
      count = 1;
    }
    for (int j = 0; j < count; j++) {
      String suffix = (count > 1) ? "#" + (j + 1) : "";
      buffer.append("<" + element);
      for (int k = 0; k < attributeNames.length; k++) {
        String attribute = item.getStringProperty(attributeNames[k] + suffix);
        if (attribute != null && !attribute.equals("")) {
          buffer.append(" " + attributeNames[k].substring(name.length() + 1) + "=\"" + escapeXml(attribute) + "\"");
        }
      }
      String value = item.getStringProperty(name + suffix);
      buffer.append(">");
      buffer.append(value == null ? "" : escapeXml(value));
      buffer.append("</" + element + ">");
    }
  }

  /**
   * Appends the element with the escaped value as its text.
   */
  protected void appendTag(StringBuffer buffer, String name, String value) {
    buffer.append("<" + name + ">");
    buffer.append(value == null ? "" : escapeXml(value));
    buffer.append("</" + name + ">");
  }

  protected static String escapeXml(String value) {
    return StringUtil.xmlEncode(value, true);
  }

  /**
   * The element of an attribute: without the format's namespace prefix, in any case.
   */
  protected String toElementName(String name) {
    String prefix = getChannelName() + ":";
    if (getChannelName().length() > 0 && name.regionMatches(true, 0, prefix, 0, prefix.length())) {
      return name.substring(prefix.length());
    }
    return name;
  }

  /**
   * The attribute of an element: a name without a prefix gets the format's namespace prefix.
   */
  protected String toAttributeName(String element) {
    if (getChannelName().length() > 0 && element.indexOf(':') == -1) {
      return getChannelName() + ":" + element;
    }
    return element;
  }
}

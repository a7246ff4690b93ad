package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Renders the attributes of a feed item as XML elements for the RSS and ATOM writers, one element
 * per value: "rss:" names are written without a prefix, other prefixed names keep their prefix
 * (declared by the writer, recorded in declaredPrefixes) and names without a prefix go to the
 * writer's anonymous namespace "x". An item, not the channel, is wrapped in an item element.
 */
public class ElementRenderer {

  /** Escapes the values as XML text; otherwise they are written as they are. */
  public boolean escapeText = false;

  /** Wraps the elements of an item in an item element. */
  public boolean wrapElement = true;

  /** Writes each element on a line of its own. */
  public boolean verbose = true;

  private Hashtable declaredPrefixes;

  private boolean isChannel;

  private ODataAnnotations item;

  public ElementRenderer(Hashtable declaredPrefixes, boolean isChannel, ODataAnnotations item) {
    this.declaredPrefixes = declaredPrefixes;
    this.isChannel = isChannel;
    this.item = item;
  }

  public String render() {
    StringBuffer sb = new StringBuffer();
    boolean wrap = wrapElement && !isChannel;
    if (wrap) {
      sb.append("<item>");
      if (verbose) sb.append("\n");
    }

    Vector names = item.getNames(null, false);
    for (int i = 0; i < names.size(); i++) {
      String name = (String) names.elementAt(i);
      String tag = elementName(name);
      if (tag == null) continue;

      Vector values = item.lookupValues(name, false);
      if (values == null) continue;
      for (int j = 0; j < values.size(); j++) {
        Object value = values.elementAt(j);
        String text = (value == null) ? "" : value.toString();
        if (escapeText) text = NameUtils.escapeXml(text);
        sb.append("<").append(tag).append(">").append(text).append("</").append(tag).append(">");
        if (verbose) sb.append("\n");
      }
    }

    if (wrap) {
      sb.append("</item>");
      if (verbose) sb.append("\n");
    }
    return sb.toString();
  }

  /**
   * The element name of an attribute: without the "rss" prefix, with any other declared prefix,
   * in "x" when it has none; null for a prefix the writer has not declared.
   */
  private String elementName(String name) {
    int idx = name.indexOf(':');
    if (idx == -1) return "x:" + name;
    String prefix = name.substring(0, idx);
    if (prefix.equals("rss")) return name.substring(idx + 1);
    if (declaredPrefixes.get(prefix) == null) return null;
    return name;
  }
}

package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the attributes of a feed item as XML elements for the RSS writer, one element per value:
 * "rss:" names are written without a prefix, other prefixed names keep their prefix (declared by
 * the writer, recorded in prefixes) and names without a prefix go to the writer's anonymous
 * namespace "x". An item, not the channel, is wrapped in an item element. The values are written
 * as they are.
 */
class ItemWriter
{
  /** Writes each element on a line of its own. */
  public boolean fullOutput = true;

  private Hashtable prefixes;

  private boolean isChannel;

  private RsbItem item;

  public ItemWriter(Hashtable prefixes, boolean isChannel, RsbItem item)
  {
    this.prefixes = prefixes;
    this.isChannel = isChannel;
    this.item = item;
  }

  public String toXml()
  {
    StringBuffer sb = new StringBuffer();
    if (!isChannel)
    {
      sb.append("<item>");
      if (fullOutput) sb.append("\n");
    }

    Vector names = item.getNames(null, false);
    for (int i = 0; i < names.size(); i++)
    {
      String name = (String) names.elementAt(i);
      String tag = elementName(name);
      if (tag == null) continue;

      Vector values = item.lookupValues(name, false);
      if (values == null) continue;
      for (int j = 0; j < values.size(); j++)
      {
        Object value = values.elementAt(j);
        String text = (value == null) ? "" : value.toString();
        sb.append("<").append(tag).append(">").append(text).append("</").append(tag).append(">");
        if (fullOutput) sb.append("\n");
      }
    }

    if (!isChannel)
    {
      sb.append("</item>");
      if (fullOutput) sb.append("\n");
    }
    return sb.toString();
  }

  /**
   * The element name of an attribute: without the "rss" prefix, with any other declared prefix,
   * in "x" when it has none; null for a prefix the writer has not declared.
   */
  private String elementName(String name)
  {
    int idx = name.indexOf(':');
    if (idx == -1) return "x:" + name;
    String prefix = name.substring(0, idx);
    if (prefix.equals("rss")) return name.substring(idx + 1);
    if (prefixes.get(prefix) == null) return null;
    return name;
  }
}

package LanneTro;

/**
 * The RSS reader: an item is an RSS "item" element; the "rss:" input attributes are its child
 * elements, and the children of the first item read are set back under "rss:".
 */
class RssItemWriter extends RssWriterBase {

  @Override
  protected String getElementName() {
    return "item";
  }

  @Override
  protected String getChannelName() {
    return "rss";
  }
}

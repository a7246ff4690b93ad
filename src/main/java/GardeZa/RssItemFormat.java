package GardeZa;

/**
 * An item as an RSS "item" element: the "rss:" attributes of the context are its child elements,
 * and the children of the first item read are set back under "rss:".
 */
class RssItemFormat extends XmlItemFormat
{

    @Override
    protected String getElementName()
    {
        return "item";
    }

    @Override
    protected String getChannelName()
    {
        return "rss";
    }
}

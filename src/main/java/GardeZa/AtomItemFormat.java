package GardeZa;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * An item as an Atom "entry" element: its title and content, then its categories and links with
 * their attributes. The title falls back to rss:title and then to "Untitled Item", the content to
 * rss:description. Reading sets the children of the first entry under "atom:".
 */
class AtomItemFormat extends RssItemFormat
{

    @Override
    protected String getElementName()
    {
        return "entry";
    }

    @Override
    protected String getChannelName()
    {
        return "atom";
    }

    @Override
    protected String getStartTag()
    {
        return "<entry xmlns=\"http://www.w3.org/2005/Atom\">";
    }

    @Override
    protected void writeContent(OutputStreamWriter writer)
        throws ApiException2, IOException
    {
        TableAccessor context = getContext();
        String content = context.getValue("atom:content");
        String title = context.getValue("atom:title");
        if(StringUtil.isEmpty(content))
            content = context.getValue("rss:description");
        if(StringUtil.isEmpty(title))
            title = context.getValue("rss:title");
        if(StringUtil.isEmpty(title))
            title = "Untitled Item";

        writer.write("<title>" + StringUtil.escapeXml(title) + "</title>");
        writer.write("<content>" + (content == null ? "" : StringUtil.escapeXml(content)) + "</content>");
        if(context.getValueCount("atom:category") > 0)
            writeElement(writer, "atom:category");
        if(context.getValueCount("atom:link") > 0)
            writeElement(writer, "atom:link");
    }
}

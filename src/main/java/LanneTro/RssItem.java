/*
 * Represents an RSS item element whose fields are read and written through getValueAt and
 * setValueAt paths, where a name after @ picks an attribute of the named child. The content field
 * caches the item's XML text. When dirty is set, getContent rebuilds that text by writing the
 * element, and writeContent adds the optional trailer after the normal content. An item can be
 * built from field values, from a parsed node, or by giving findAttribute an XML fragment, which
 * replaces the current children and becomes the cached text.
 */
package LanneTro;

import java.util.Vector;

public class RssItem extends XmlElement
{
	private String content = "", trailer = "";
	private boolean permaLink = true;

	public RssItem()
	{
		this("","","");
	}

	public RssItem(String title, String desc)
	{
		this(title, desc, "");
	}

	public RssItem(String title, String desc, String link)
	{
		super("item", "");
		// dirty is set first, so getContent serializes the fields instead of returning the empty
		// cached text.
		dirty = true;
		setTitle(title);
		setDescription(desc);
		setLink(link);
	}

	RssItem(PropertyList config, XPathNode node, boolean link)
	{
		super(config,node,link);
		// The cached text is copied from the source rather than serialized: an item start tag
		// repeating each namespace of the node, then the text that config returns for the node's
		// position and depth.
		StringBuffer sb = new StringBuffer("<item");
		Vector namespaces = node.namespaces;
		for(int i = 0;i < namespaces.size();i++)
		{
			XmlNamespace ns = (XmlNamespace)namespaces.elementAt(i);
			// An empty prefix declares the default namespace.
			if(ns.getPrefix().length() > 0)
				sb.append(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\"");
			else
				sb.append(" xmlns=\"" + ns.getUri() + "\"");
		}
		sb.append(">" + config.getRangeText(node.position, node.depth) + "</item>");
		content = sb.toString();
	}

	public String getContent() throws PacketException
	{
		if(dirty)
		{
			StringBuffer sb = new StringBuffer();
			write(sb);
			content  = sb.toString();
		}
		return content;
	}

	public void findAttribute(String xml) throws PacketException
	{
		// Clears the element, parses xml, loads this element's own data from the root node, and
		// adds each child as an XmlElement. The fragment becomes the cached text and dirty is
		// cleared, so getContent returns the fragment unchanged until something sets dirty again.
		reset();

		PropertyList config = new PropertyList(this, new Object());
		config.parseFragment(xml,true);
		XPathNode node = config.currentNode;
		readFrom(config, node, false);
		XPathNode ptr = node.getFirstChild();
		while( ptr != null)
		{
			XmlElement e = new XmlElement(config, ptr, true);
			if(e != null)
				add(e);
			ptr = ptr.getNextSibling();
		}
		content = xml;
		dirty = false;
	}

	public String getAuthor() throws PacketException
	{
		return getValueAt("author");
	}

	public String getCategory() throws PacketException
	{
		return getValueAt("category");
	}

	public String getCategoryDomain() throws PacketException
	{
		return getValueAt("category@domain");
	}

	public String getComments() throws PacketException
	{
		return getValueAt("comments");
	}

	public String getDescription() throws PacketException
	{
		return getValueAt("description");
	}

	public String getEnclosureLength() throws PacketException
	{
		return getValueAt("enclosure@length");
	}

	public String getEnclosureType() throws PacketException
	{
		return getValueAt("enclosure@type");
	}

	public String getEnclosureUrl() throws PacketException
	{
		return getValueAt("enclosure@url");
	}

	public String getGuid() throws PacketException
	{
		return getValueAt("guid");
	}

	public boolean isPermaLink() throws PacketException
	{
		// A present isPermaLink attribute overrides the stored flag, and only the exact text true
		// counts as true. Without the attribute, the last stored or set flag is returned, which
		// starts as true.
		if(getValueAt("guid@isPermaLink").length() > 0)
			permaLink = getValueAt("guid@isPermaLink").equals("true");
		return permaLink;
	}

	public String getLink() throws PacketException
	{
		return getValueAt("link");
	}

	public String getPubDate() throws PacketException
	{
		return getValueAt("pubDate");
	}

	public String getSource() throws PacketException
	{
		return getValueAt("source");
	}

	public String getSourceUrl() throws PacketException
	{
		return getValueAt("source@url");
	}

	public String getTitle() throws PacketException
	{
		return getValueAt("title");
	}

	public void setAuthor(String value) throws PacketException
	{
		setValueAt("author",value);
	}

	public void setCategory(String value) throws PacketException
	{
		setValueAt("category",value);
	}

	public void setCategoryDomain(String value) throws PacketException
	{
		setValueAt("category@domain",value);
	}

	public void setComments(String value) throws PacketException
	{
		setValueAt("comments",value);
	}

	public void setDescription(String value) throws PacketException
	{
		setValueAt("description",value);
	}

	public void setEnclosureLength(String value) throws PacketException
	{
		setValueAt("enclosure@length",value);
	}

	public void setEnclosureType(String value) throws PacketException
	{
		setValueAt("enclosure@type",value);
	}

	public void setEnclosureUrl(String value) throws PacketException
	{
		setValueAt("enclosure@url",value);
	}

	public void setGuid(String value) throws PacketException
	{
		setValueAt("guid",value);
		// The isPermaLink attribute follows the guid: it is cleared for an empty guid and
		// otherwise written from the stored flag.
		if(value.length() == 0)
			setValueAt("guid@isPermaLink", "");
		else
			setValueAt("guid@isPermaLink", permaLink ? "true" : "false" );
	}

	public void setPermaLink(boolean value) throws PacketException
	{
		// The flag is always stored, but it is written as an attribute only while a guid exists;
		// otherwise setGuid applies it later.
		permaLink = value;
		if(getGuid().length() > 0)
			setValueAt("guid@isPermaLink", value ? "true" : "false" );
	}

	public void setLink(String value) throws PacketException
	{
		setValueAt("link",value);
	}

	public void setPubDate(String value) throws PacketException
	{
		setValueAt("pubDate",value);
	}

	public void setSource(String value) throws PacketException
	{
		setValueAt("source",value);
	}

	public void setSourceUrl(String value) throws PacketException
	{
		setValueAt("source@url",value);
	}

	public void setTitle(String value) throws PacketException
	{
		setValueAt("title",value);
	}

	public void setTrailer(String value)
	{
		trailer = value;
		dirty = true;
	}

	public Object clone()
	{
		// Starts from a new item with empty fields and adds each child, cloning those that
		// implement Cloneable and sharing the rest; the trailer is copied too.
		RssItem item = new RssItem();
		for(int i = 0;i < size();i++)
		{
			if(elementAt(i) instanceof Cloneable)
				item.add(((XmlElement)elementAt(i)).clone());
			else
				item.add(elementAt(i));
		}
		item.setTrailer(trailer);
		return item;
	}

	public void writeContent(StringBuffer sb)
	{
		super.writeContent(sb);
		// An empty trailer adds nothing, not even the CRLF.
		if(trailer.length() > 0)
			sb.append(trailer + "\r\n");
	}
}

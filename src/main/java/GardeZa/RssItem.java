package GardeZa;

import java.util.Vector;

/**
 * An item of an RSS feed. rawXml keeps the item's XML as it was read and is rebuilt from the
 * item's elements once one of them has changed.
 */
public class RssItem extends FeedElement
{
	private String rawXml = "";

	public RssItem(String title, String link, String description)
	{
		super("item", "");
		modified = true;
		setElementText("title", title);
		setElementText("description", description);
		setElementText("link", link);
	}

	/**
	 * Keeps the item's XML from the parsed document, with the namespaces declared on the node
	 * repeated on <item>, so the text stands alone.
	 */
	RssItem(XmlParser parser, XmlElement node, boolean deep)
	{
		super(parser, node, deep);
		StringBuffer sb = new StringBuffer("<item");
		Vector namespaces = node.namespaces;
		for (int i = 0; i < namespaces.size(); i++)
		{
			NamespaceDecl ns = (NamespaceDecl)namespaces.elementAt(i);
			if (ns.getPrefix().length() > 0)
				sb.append(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\"");
			else
				sb.append(" xmlns=\"" + ns.getUri() + "\"");
		}
		// column and flags are the offsets of the node's content in the parsed document.
		sb.append(">" + parser.getSubstringRange(node.column, node.flags) + "</item>");
		rawXml = sb.toString();
	}

	public String getRawXml()
	{
		if (modified)
		{
			StringBuffer sb = new StringBuffer();
			writeTo(sb);
			rawXml = sb.toString();
		}
		return rawXml;
	}

	/**
	 * Replaces the item's elements with those of the given item XML, which is kept as it is.
	 */
	public void setAdditionalData(String xml) throws ProtocolException
	{
		reset();
		XmlParser parser = new XmlParser(null, new Object());
		parser.setKeepTree(true);
		parser.parse(xml);
		XmlElement node = parser.rootNode;
		load(parser, node, false);
		for (XmlElement child = node.getFirstChild(); child != null; child = child.getNextSibling())
			add(new FeedElement(parser, child, true));
		rawXml = xml;
		modified = false;
	}
}

package LanneTro;

/**
 * The name of an XML element or attribute as the parser reads it: the name as written, its prefix,
 * its local part and the namespace URI the prefix stands for.
 */
class XmlQualifiedName
{
	public String prefix;
	public String localName;
	public String uri;
	public String qName;

	/**
	 * A name without a prefix or namespace.
	 */
	public XmlQualifiedName(String name)
	{
		this("", name, "", name);
	}

	public XmlQualifiedName(String prefix, String localName, String uri, String qName)
	{
		this.prefix = prefix;
		this.localName = localName;
		this.uri = uri;
		this.qName = qName;
	}
}

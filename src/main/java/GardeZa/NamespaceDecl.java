package GardeZa;

/**
 * A namespace declaration of an XML document: a prefix mapped to a namespace URI, and whether a
 * writer has already written it.
 */
public class NamespaceDecl
{
	String prefix = "";
	String uri = "";
	private boolean written = false;

	public NamespaceDecl()
	{
		this("", "");
	}

	public NamespaceDecl(String uri, String prefix)
	{
		this.uri = uri;
		this.prefix = prefix;
	}

	/**
	 * Reads a declaration such as xmlns:myns="http://ns.example/ns": the prefix is "myns" and the
	 * URI "http://ns.example/ns". A text that is not such a declaration leaves both null.
	 */
	public NamespaceDecl(String declaration)
	{
		this.prefix = null;
		this.uri = null;
		if (declaration == null || !declaration.startsWith("xmlns:"))
			return;
		int eq = declaration.indexOf('=');
		if (eq <= "xmlns:".length())
			return;
		this.prefix = declaration.substring("xmlns:".length(), eq).trim();
		this.uri = StringUtil.unquote(declaration.substring(eq + 1).trim());
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getNamespaceUri() { return getUri(); }

	public String getNamespace() { return getUri(); }

	// As a namespace of a parsed document: its name is the prefix and its label the URI.
	public String getName() { return getPrefix(); }

	public void setName(String name) throws ProtocolException { setPrefix(name); }

	public String getLabel() { return getUri(); }

	public void setLabel(String label) throws ProtocolException { setUri(label); }

	public boolean isWritten()
	{
		return written;
	}

	public void setWritten(boolean written)
	{
		this.written = written;
	}

	public boolean matchesUri(String uri)
	{
		return this.uri != null && this.uri.equals(uri);
	}

	public boolean matchesNamespace(String ns) { return matchesUri(ns); }
}

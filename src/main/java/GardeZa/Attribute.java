/*
 * Holds one XML-style attribute and gives its qualified name, name matching and a name="value"
 * text form. Equality with another attribute compares namespace URI and local name, while equality
 * with a String delegates to matchesName.
 */
package GardeZa;

public class Attribute extends CertificateBase
{
	String localName;
	String namespaceUri;
	String prefix;
	String value;
	
	public Attribute(String localName, String namespaceUri, String prefix, String value)
	{
		this.localName = localName;
		this.namespaceUri = namespaceUri;
		this.prefix = prefix;
		this.value = value;
	}
	
	/**
	 * Empty strings rather than nulls keep getName, matchesName and toString from failing on a
	 * default instance.
	 */
	public Attribute()
	{
		this.localName = "";
		this.namespaceUri = "";
		this.prefix = "";
		this.value = "";
	}
	
	public String getLocalName()
	{
		return localName;
	}
	
	/**
	 * The qualified name, prefix:localName, or the local name alone when there is no prefix.
	 */
	public String getName()
	{
		return prefix.length() > 0 ? prefix + ':' + localName : localName;
	}
	
	public String getNamespaceUri()
	{
		return namespaceUri;
	}
	
	public String getPrefix()
	{
		return prefix;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public boolean matchesName(String name)
	{
		// A colon after the first character marks a qualified name, so "x:id" must match prefix
		// and local name together, while "id" is checked against the local name alone.
		if(name.indexOf(':') > 0)
		{
			return name.equals(prefix + ':' + localName);
		}
		else
		{
			return name.equals(localName);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof String)
		{
			return matchesName((String)obj);
		}
		else if(obj instanceof Attribute)
		{
			Attribute d = (Attribute)obj;
			// Prefix and value are not compared, so attributes differing only in prefix or value
			// are equal.
			return namespaceUri.equals(d.namespaceUri) && localName.equals(d.localName);
		}
		else
		{
			return super.equals(obj);
		}
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		
		if(prefix.length() > 0)
		{
			s.append(prefix + ':');
		}
	
		// The value is wrapped in single quotes when it holds a double quote after its first
		// character; e.g. local name n and value a"b give n='a"b'.
		int quoteChar = (value.indexOf('"') > 0) ? '\'' : '"';
	
		s.append(localName + '=' + (char)quoteChar + value + (char)quoteChar);
		return s.toString();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
		
}

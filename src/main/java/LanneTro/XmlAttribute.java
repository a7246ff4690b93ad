package LanneTro;

/**
 * Represents an XML attribute.
 */
public class XmlAttribute extends PathNodeBase
{
	/**
	 * Create an attribute with the given name, namespace, prefix and value.
	 */
	public XmlAttribute(String name, String namespace, String prefix, String value)
	{
		this.name = name;
		this.namespace = namespace;
		this.prefix = prefix;
		this.value = value;
	}

	/**
	 * Default constructor
	 */
	public XmlAttribute()
	{
		// Empty strings keep toString and equals free of null checks. The four-argument
		// constructor stores its arguments as given.
		this.name = "";
		this.namespace = "";
		this.prefix = "";
		this.value = "";
	}

	public String getName()
	{
		return name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public void setNamespace(String value)
	{
		this.namespace = value;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Check whether this tag has the qualified name specified, which may include a prefix separated by a colon.
	 * 
	 * @param qName The qualified name.
	 */
	public boolean matchesName(String qName)
	{
		// A colon after the first character compares against prefix:name, so "x:id" matches prefix
		// "x" and name "id". A leading colon or no colon compares the bare name.
		if (qName.indexOf(":") > 0)
			return qName.equals(this.prefix + ":" + this.name);
		else
			return qName.equals(this.name);
	}

	/**
	 * Check if this tag equals the one specified
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Matching a String by name is one-way, because String.equals never matches an
		// XmlAttribute.
		if (obj instanceof String)
			return matchesName((String) obj);

		if (obj instanceof XmlAttribute)
		{
			XmlAttribute s = (XmlAttribute) obj;
			// Only namespace and name count; prefix and value are ignored, which matches hashCode.
			return (this.namespace.equals(s.namespace) && this.name.equals(s.name));
		}

		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(namespace, name);
	}

	/**
	 * Get the string representation of this attribute.
	 */
	@Override
	public String toString()
	{
		StringBuffer retVal = new StringBuffer();

		if (this.prefix.length() > 0)
			retVal.append(this.prefix + ":");

		char quote = '"';

		// A value containing a double quote is wrapped in single quotes without escaping, e.g.
		// name='a"b'.
		if (this.value.indexOf("\"") >= 0)
			quote = '\'';

		retVal.append(this.name + "=" + quote + this.value + quote);

		return retVal.toString();
	}

	/**
	 * Clone this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	// Marks the attribute name.
	String name;

	// Marks the namespace of the attribute
	String namespace;

	// Prefix used in the Xml for this attribute.
	String prefix;

	// Value of the attribute.
	String value;
}

package GardeZa;

/**
 * A parameter of a SOAP call: the element name, its text value and the attribute text written
 * into its start tag.
 */
class ByteBufferText
{
	private String name;
	private String value;
	private String attributes;

	public ByteBufferText(String name, String value)
	{
		this(name, value, "");
	}

	public ByteBufferText(String name, String value, String attributes)
	{
		this.name = name;
		this.value = value;
		this.attributes = attributes;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getAttributes()
	{
		return attributes;
	}

	/** The number of characters of the value; none when it is null. */
	public int getLength()
	{
		return value == null ? 0 : value.length();
	}

	/** length characters of the value from offset. */
	public String getChunk(int offset, int length)
	{
		return value.substring(offset, offset + length);
	}
}

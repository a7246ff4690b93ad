package LanneTro;

/**
 * Name/value pair with an integer type, which defaults to 2.
 */
public class NamedPair extends AbstractSettings
{


	private TextBuilder name = new TextBuilder();
	private TextBuilder value = new TextBuilder();
	private int type;
	
	public NamedPair()
	{		
		super();
		
		type = 2;
	}
	
	/**
	 * Constructs a new NameValuePair with the specified name and value
	 * and type 2.
	 * @param name
	 * @param value
	 */
	public NamedPair(String name, String value)
	{
		super();
		this.name.setString(name);
		this.value.setString(value);
		type = 2;
	}
	
	/**
	 * Constructs a new NameValuePair for a specified name, value and type.
	 * 
	 * @param name
	 * @param value
	 * @param op
	 */
	public NamedPair(String name, String value, int op)
	{
		super();		
		
		this.name.setString(name);
		this.value.setString(value);
		type = op;
	}
		
	
	/**
	 * Returns the name.
	 * @return String
	 */
	public String getName()
	{
		return name.getString();
	}

	/**
	 * Sets the name.
	 * @param name The name to set
	 */
	public void setName(String name)
	{
		this.name.setString(name);
	}

	/**
	 * Returns the value.
	 * @return String
	 */
	public String getValue()
	{
		return value.getString();
	}

	/**
	 * Sets the value.
	 * @param value The value to set
	 */
	public void setValue(String value)
	{
		this.value.setString(value);
	}

	/**
	 * Returns the type.
	 * @return int
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Sets the type.
	 * @param type The type to set
	 */
	public void setType(int type)
	{
		this.type = type;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		NamedPair copy = (NamedPair) super.clone();
		copy.name = new TextBuilder();
		copy.name.setString(getName());
		copy.value = new TextBuilder();
		copy.value.setString(getValue());
		return copy;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof NamedPair)
		{
			NamedPair nvp = (NamedPair) o;
			return 
				nvp.name.contentEquals(this.name.getContent()) &&
				nvp.value.contentEquals(this.value.getContent()) &&
				nvp.type == this.type;
		}
		else
		{
			return super.equals(o);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(getName(), getValue(), type);
	}

}

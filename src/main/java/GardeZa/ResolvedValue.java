package GardeZa;

/**
 * A named value of the server: a variable or setting with the column metadata of its type and
 * its value, as kept in a ParameterList.
 */
class ResolvedValue
{
	private String name;
	private ColumnValue2 type;
	private Object value = null;

	public ResolvedValue(String name, ColumnValue2 type)
	{
		this.name = name;
		this.type = type;
	}

	/**
	 * Names compare without case, as variable names of the server do.
	 */
	public boolean matchesName(String name)
	{
		return this.name.equalsIgnoreCase(name);
	}

	public String getName()
	{
		return name;
	}

	public ColumnValue2 getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}

package GardeZa;

/**
 * The address a ResultInfo describes, by its full name ("node@domain/resource"). Two addresses,
 * or an address and a text, are equal when the full names match without regard to case.
 */
class ResultFormat
{
	String name = "";

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ResultFormat)
		{
			return this.name.equalsIgnoreCase(((ResultFormat) obj).name);
		}
		if (obj instanceof String)
		{
			return this.name.equalsIgnoreCase((String) obj);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return this.name.toLowerCase().hashCode();
	}
}

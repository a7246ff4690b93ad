/*
 * Resolves its text to a double: text starting with "@p" picks a 1-based parameter, so "@p2" reads
 * parameters[1], and any other text is parsed directly; every unresolved or failing case throws a
 * CodedException that carries the position.
 */
package GardeZa;

class ParameterDoubleConverter extends Expression2
{
	private String text;
	int position;

	public ParameterDoubleConverter(int pos, String text, int mode)
	{
		super(mode);
		this.position = pos;
		this.text = text;
	}

	@Override
	protected Object resolveParameter(String[] parameters)
			throws CodedException
	{
		try
		{
			if (text.startsWith("@p"))
			{
				// Parameter value.
				int idx = StringUtil.toInt(text.substring(2), -1) - 1;
				if (parameters != null && parameters.length > 0 && idx > -1)
				{
					return StringUtil.toDouble(parameters[idx], 0.0);
				}
			}
			else  
			{
				return StringUtil.toDouble(text, 0.0);
			}
		}
		catch (Exception ignored)
		{
			// Just treat as an error
		}
		throw new CodedException(position, "Unable to convert the value [" + text + "] to a double.");
	}

	@Override
	public int getPosition()
	{
		return position;
	}
}

package GardeZa;

/**
 * SERVERPROPERTY: reports an edition string built from the host architecture when asked for the
 * EDITION property, and an empty string for any other.
 */
class EditionFunction extends SystemFunction
{
	public EditionFunction(String name, ColumnValue2 spec)
	{
		super(name, spec, 12, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws CodecException
	{
		// Missing arguments or a first argument that is not a FunctionSymbol yield an empty
		// string, not an error.
		if ((args == null) || (args.length < 1) || (!(args[0] instanceof FunctionSymbol)))
			return "";
		AbstractItem property = ((FunctionSymbol) args[0]).getArguments().get(0);
		try
		{
			// The property name is compared case-insensitively, so "edition" also matches.
			if ((property instanceof CellReference) && ((CellReference) property).getType().getString("").equalsIgnoreCase("EDITION"))
			{
				// Only "x86" counts as 32-bit; every other architecture reports 64-bit.
				boolean is32Bit = System.getProperty("os.arch").equals("x86");
				return !is32Bit ? "Developer Edition (64-bit)" : "Developer Edition (32-bit)";
			}
			return "";
		}
		catch (Exception ex)
		{
			throw new CodecException(16, ErrorUtil.getMessage(ex));
		}
	}
}

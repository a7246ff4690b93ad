package GardeZa;

/**
 * COLLATIONNAME: gives the name of the collation whose code is passed as a hex string (with or
 * without a leading "0x"), as Collation.fromHex reads it; an unknown code gives "UnKnown Name".
 */
class ExtractValueFunction extends SystemFunction
{
	public ExtractValueFunction(String name, ColumnValue2 spec)
	{
		super(name, spec, 12, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws CodecException
	{
		// As for SERVERPROPERTY, missing arguments or a first argument that is not a
		// FunctionSymbol yield an empty string, not an error.
		if ((args == null) || (args.length < 1) || (!(args[0] instanceof FunctionSymbol)))
			return "";
		AbstractItem argument = ((FunctionSymbol) args[0]).getArguments().get(0);
		try
		{
			if (argument instanceof CellReference)
				return Collation.fromHex(((CellReference) argument).getType().getString("")).getName();
			return "";
		}
		catch (Exception ex)
		{
			throw new CodecException(16, ErrorUtil.getMessage(ex));
		}
	}
}

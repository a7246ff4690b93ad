package LanneTro;

/**
 * COLLATIONNAME: gives the name of the collation whose code is passed as a hex string (with or
 * without a leading "0x"), as Collations.fromHexString reads it; an unknown code gives
 * "UnKnown Name".
 */
class CollationNameFunction extends TypeRegistry
{
	public CollationNameFunction(String name, DataType property)
	{
		super(name, property, 12, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws ProtocolException
	{
		// As for SERVERPROPERTY, missing arguments or a first argument that is not a
		// FunctionCall2 yield an empty string, not an error.
		if ((args == null) || (args.length < 1) || (!(args[0] instanceof FunctionCall2)))
			return "";
		Expression codeArg = (Expression) ((FunctionCall2) args[0]).getArguments().get(0);
		try
		{
			if (codeArg instanceof ResourceBinding)
				return Collations.fromHexString(((ResourceBinding) codeArg).getType().getName("")).getFileName();
			return "";
		}
		catch (Exception ex)
		{
			throw new ProtocolException(16, ExceptionUtil.messageOf(ex));
		}
	}
}

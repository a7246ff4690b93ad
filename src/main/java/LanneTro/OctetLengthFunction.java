/*
 * Implements OCTET_LENGTH. A null argument gives null; any other argument is converted to a
 * string, then to binary, and the byte count is returned. A conversion failure becomes a Function
 * error naming the argument's class.
 */
package LanneTro;

public class OctetLengthFunction extends AbstractFunction
{
	public OctetLengthFunction()
	{
		super("OCTET_LENGTH", 8, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args)
			throws Exception
	{
		checkArgCount(args);
		if (args[0] == null)
		{
			return null;
		}
		String str = sharedRegistry.asString(args[0], "");
		try
		{
			return StringUtil.toBinary(str).length;
		}
		catch (Exception e)
		{
			throw ErrorFactory3.createError("Function", ErrorFactory3.format("It doesn't support to convert the '{0}' to '{1}'.", new Object[]{args[0].getClass().toString(), "BINARY"}), new Object[0]);
		}
	}
}

/*
 * Evaluates as the zero-argument GETUTCDATE function by delegating to SysUtcDateTimeFunction2
 * after the argument count check.
 */
package LanneTro;

public class LengthCodec
		extends
		AbstractFunction
{

	public LengthCodec()
	{
		super("GETUTCDATE", 93, 0, 0);
	}

	public Object evaluate(Object[] args) throws Exception
	{
		checkArgCount(args);
		SysUtcDateTimeFunction2 sysDtf = new SysUtcDateTimeFunction2();
		return sysDtf.evaluate(args);
	}
}

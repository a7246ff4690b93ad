package GardeZa;

public class SinFunction2 implements Formatter2
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='SIN ( float_expression )' desc='Returns the trigonometric sine of the angle in radians.'><ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='float_expression' desc='The float expression specifying the angle in radians.' required='true' /><output desc='The trigonometric sine.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String evaluate(String[] args)
	throws ApiException2
	{
		if (args.length != 1)
		{
			throw ErrorFactory.create("SIN",
					"You must set one parameter.");
		}

		double[] n = new double[1];

		if (!MathUtil.tryParseDouble(args[0], n))
		{
			MathUtil.throwNumberCastError("SIN", args[0]);
		}

		// Concatenation gives Java's double text, so "0" returns "0.0".
		return "" + Math.sin(n[0]);
	}
}

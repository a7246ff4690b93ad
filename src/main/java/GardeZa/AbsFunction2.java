package GardeZa;

public class AbsFunction2 implements Formatter2
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='ABS ( numeric_expression )' desc='Returns the absolute (positive) value of the specified numeric expression.'><ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' /><output desc='The absolute (positive) value of the specified numeric expression.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String evaluate(String[] args)
	throws ApiException2
	{
		if (args.length != 1)
		{
			throw ErrorFactory.create("ABS",
					"You must set one parameter.");
		}

		// This one-element array is the out-parameter that tryParseDouble fills.
		double[] n = new double[1];

		if (!MathUtil.tryParseDouble(args[0], n))
		{
			MathUtil.throwNumberCastError("ABS", args[0]);
		}

		// Concatenation gives Java's double text, so an argument of "-3" returns "3.0".
		return "" + Math.abs(n[0]);
	}
}

/*
 * Implements POWER: describe returns its metadata markup, and evaluate parses two numeric strings
 * and returns Math.pow of them as text.
 */
package LanneTro;

public class PowerFunction extends FunctionBase implements FunctionDescriptor
{
	@Override
	public String describe()
	{
		return "<rsb:info title='POWER ( float_expression , y )' desc='Returns the value of the specified expression raised to the specified power.'>"
				+ "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" + "<input name='float_expression' desc='The float expression.' required='true' />"
				+ "<input name='y' desc='The power to raise float_expression to.' required='true' />"
				+ "<output desc='The value of the specified expression raised to the specified power.' xs:type='double'/>" + "</rsb:info>";
	}

	@Override
	public String evaluate(String[] arguments) throws FunctionException
	{
		if (arguments.length != 2)
			throw ErrorFactory2.functionError("POWER", "Two parameters are required.", new Object[0]);
		// parsed is a one-element out-parameter, reused for both arguments.
		double[] parsed = new double[1];
		if (!NumberUtils.tryParseDouble(arguments[0], parsed))
			NumberUtils.throwCastToNumber("POWER", arguments[0]);
		double base = parsed[0];
		if (!NumberUtils.tryParseDouble(arguments[1], parsed))
			NumberUtils.throwCastToNumber("POWER", arguments[1]);
		double exponent = parsed[0];
		// Uses Java's double-to-string form, so POWER(2, 3) returns "8.0" and a negative base with
		// a fractional exponent gives "NaN".
		return "" + Math.pow(base, exponent);
	}
}

/*
 * Formatter that parses its first argument as a double and returns the tangent of that value, in
 * radians, as a string; any further arguments are ignored.
 */
package GardeZa;

/**
 * Returns the Tan of the input expression.
 * 
 */
public class TanFunction implements Formatter2
{

	/**
	 * @see Formatter2#describe()
	 */
	@Override
	public String describe()
	{
		String sOut = "<rsb:info title='TAN ( float_expression )' desc='Returns the tangent of the input expression.'>"
				+ "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />"
				+ "<input name='float_expression' desc='The expression of type float.' required='true' />"
				+ "<output desc='The tangent of the input expression.' xs:type='double'/>" + "</rsb:info>";
		return sOut;
	}

	/**
	 * @see Formatter2#evaluate(String[])
	 */
	@Override
	public String evaluate(String[] parameters) throws ApiException2
	{
		if (parameters.length < 1)
			throw ErrorFactory.createError("TAN", "You must set one parameter.", new Object[0]);

		// A one-element array receives the parsed value from tryParseDouble.
		double[] result = new double[1];
		if (!MathUtil.tryParseDouble(parameters[0], result))
			MathUtil.throwNumberCastError("TAN", parameters[0]);

		// Concatenation uses Double's text form, so an input of 0 returns "0.0".
		return "" + Math.tan(result[0]);
	}

}

/*
 * Implements the ASIN function: describe returns its metadata markup, and evaluate parses its
 * single argument as a double and returns the arc sine as text.
 */
package LanneTro;

public class AsinFunction2 extends FunctionBase implements FunctionDescriptor
{
	@Override
	public String describe()
	{
		return "<rsb:info title='ASIN ( float_expression )' desc='Returns the arc sine, the angle in radians whose sine is the specified float expression.'><ns prefix=SqlMath        name=http://vendor.example/formatters/string /><input name='float_expression' desc='The float expression that specifies the sine of the angle to be returned. Values outside the range from -1 to 1 return null.' required='true' /><output desc='The angle in radians.' xs:type='double'/></rsb:info>";

	}

	@Override
	public String evaluate(String[] field) throws FunctionException
	{
		if (field.length != 1)
			throw ErrorFactory2.create("ASIN", "You must set one parameter.");

		// One-element array that tryParseDouble fills with the parsed value.
		double[] temp = new double[1];
		if (!NumberUtils.tryParseDouble(field[0], temp))
        {
            NumberUtils.throwCastToNumber("ASIN", field[0]);
        }
		
		// Outside -1 to 1 Math.asin yields NaN, so the returned text is "NaN".
		return "" + Math.asin(temp[0]);
	}
}

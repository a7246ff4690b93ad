/*
 * Computes the logarithm of the first parameter by change of base, ln(x) / ln(base), with base e
 * when no second parameter is given, and returns the double as text.
 */
package GardeZa;

// Log ( logarithmic_expression , base_integer )
// Note: The natural logarithm is the default.

/**
 * Description: Returns the base logarithm as a double.
 * 
 **/
public class LogFunction implements Formatter2
{
	@Override
	public String getDescription()
	{
		return "" +
			"<rsb:info title='LOG ( float_expression [, base ] )' desc='Returns the natural logarithm of the specified float expression.'>" +
				"<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
				"<input name='float_expression' desc='The float expression.' required='true' />" +
				"<input name='base' desc='The optional integer argument that sets the base for the logarithm.'/>" +
				"<output desc='The natural logarithm.' xs:type='double'/>" +
			"</rsb:info>";
	}
	
	@Override
	public String evaluate(String[] params) throws ApiException2
	{	
		final String name = "LOG";
		
		if (params.length < 1)
            throw ErrorFactory.create(name, "At least one parameter is required.", new Object[0]);

		// A one-element array serves as the output slot for each tryParseDouble call and is reused
		// for the base.
		double[] value = new double[1];
		if (!MathUtil.tryParseDouble(params[0], value))
			MathUtil.throwNumberCastError(name, params[0]);
		double num = value[0];
		
		double base = 2.718281828459045;  // e
		if (params.length > 1)
		{
			if (!MathUtil.tryParseDouble(params[1], value))
				MathUtil.throwNumberCastError(name, params[1]);
			base = value[0];
		}
			
		// An input of "1" gives "0.0" for any base other than 1. A base of 1 divides by zero,
		// giving Infinity, or NaN when the input is also 1, rather than an error.
		double result = Math.log(num) / Math.log(base);			
		return "" + result;
	}
}

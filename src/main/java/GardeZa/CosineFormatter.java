/*
 * Implements COS: format parses the first parameter as a double and returns the cosine of that
 * angle in radians as text, while getInfo describes the single required input.
 */
package GardeZa;

//@formatter:off
public class CosineFormatter implements Formatter2 {
	public CosineFormatter() {}
	
	@Override
	public String getInfo() {
		return "<rsb:info title='COS ( float_expression )' desc='Returns the trigonometric cosine of the specified angle in radians in the specified expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The float expression of the specified angle in radians.' required='true' /><output desc='The trigonometric cosine of the angle.' xs:type='double'/></rsb:info>";
	}
	
	@Override
	public String format(String[] params) throws ApiException2 {
		// Only an empty array is rejected here; extra parameters are ignored because only
		// params[0] is read.
		if (params.length < 1)
			throw ErrorFactory.create("COS", "You must set one parameter.");
		// One-element array used as an out slot, read after a successful parse.
		double[] retval = new double[1];
		if (!MathUtil.tryParseDouble(params[0], retval))
			MathUtil.throwNumberCastError("COS", params[0]);
		// Concatenation gives Java's default double text, so an input of 0 returns 1.0.
		return "" + Math.cos(retval[0]);
  }
}

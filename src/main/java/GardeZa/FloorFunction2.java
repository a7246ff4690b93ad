/*
 * Formatter that rounds one numeric argument down to a whole number and returns it as text;
 * getInfo returns markup describing its input and output.
 */
package GardeZa;

public class FloorFunction2 implements Formatter2 {
	@Override
	public String getInfo() {
		return "<rsb:info title='FLOOR ( numeric_expression )' desc='Returns the largest integer less than or equal to the numeric expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' /><output desc='The largest integer less than or equal to the specified number.' xs:type='int'/></rsb:info>";
	}
	@Override
	public String format(String[] args) throws ApiException2{
		// Exactly one argument is accepted; any other count throws.
		if (args.length != 1)
			throw ErrorFactory.create("FLOOR", "You must set one parameter.", new Object[0]);
		// One-slot array that tryParseDouble fills with the parsed value.
		double[] values = new double[1];	
		if (!MathUtil.tryParseDouble(args[0], values))
			MathUtil.throwNumberCastError("FLOOR",args[0]);
		// For "-2.5", Math.floor gives -3.0 before MathUtil.toLong converts it.
		return "" + MathUtil.toLong(Math.floor(values[0]));
	}

}

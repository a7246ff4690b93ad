/*
 * Implements a ROUND formatter that rounds or truncates a decimal string to a given number of
 * places and formats the result.
 */
package GardeZa;

import java.text.DecimalFormat;

public class RoundFunction2 implements Formatter2 {
	@Override
	public String getInfo() {
		return "<rsb:info title='ROUND ( numeric_expression , integer_length [ ,function ] )' desc='Returns the numeric value rounded to the specified length or precision.'>" +
								"<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
				"<input name='numeric_expression' desc='The expression of a numeric data type.' required='true' />" +
				"<input name='length' desc='The precision to round the numeric expression to.' required='true' />" +
				"<input name='function' desc='The optional type of operation to perform. When the function parameter is omitted or has a value of 0 (default), numeric_expression is rounded. When a value other than 0 is specified, numeric_expression is truncated.' />" +
				"<output desc='The absolute (positive) value of the specified numeric expression.' xs:type='double'/>" +
				"</rsb:info>";
	}

	@Override
	public String evaluate(String[] parameters) throws ApiException2 {
		if (parameters.length < 2)
			throw ErrorFactory.create("ROUND", "You must set at least two parameters.");
		if (parameters.length > 3)
			throw ErrorFactory.create("ROUND", "You can set at most three parameters.");
		
		int decimalPortionLen = 0;
		// Counts the characters after the first point in the raw input, e.g. 2 for "12.50" and 0
		// for "12". This count drives both the first rounding step and the output pattern.
		int decAt = parameters[0].indexOf('.');
		if (decAt > -1)
			decimalPortionLen = parameters[0].substring(decAt+1).length();
		
		double[] x = new double[1];
		if (! MathUtil.tryParseDouble(parameters[0], x))
			MathUtil.throwNumberCastError("ROUND", parameters[0]);
		int[] precision = new int[1];
		if (! MathUtil.tryParseInt(parameters[1], precision))
			MathUtil.throwIntegerCastError("ROUND", parameters[1]);

		boolean truncate = false;
		int[] functionAsInt = new int[1];
		if (parameters.length > 2) {
			if (! MathUtil.tryParseInt(parameters[2], functionAsInt))
				MathUtil.throwIntegerCastError("ROUND", parameters[2]);

			if (functionAsInt[0] != 0)
				truncate = true;
		}
		
		// now round the number..
		double val = MathUtil.roundToDecimals(decimalPortionLen, x[0]);
		// The parsed double is first rounded to the input's own place count, then rounded to the
		// requested precision, or floored when the third parameter is non-zero. For example,
		// "3.14159" with precision 2 rounds to 3.14.
		double rounded;
		if (truncate)
			rounded = MathUtil.floorToDecimals(precision[0], val);
		else
			rounded = MathUtil.roundToDecimals(precision[0], val);
		
		// The pattern starts with "0" only for a zero result and with "#" otherwise. Its fraction
		// part comes from the input's place count, not from the requested precision.
		String pattern = rounded == 0.0d ? "0" : "#";
		if (decimalPortionLen > 0)
			pattern += "." + new ReplicateFunction().evaluate(new String[] { "0", decimalPortionLen + "" });
			
		DecimalFormat format = new DecimalFormat(pattern);
		return format.format(rounded);
	}
}

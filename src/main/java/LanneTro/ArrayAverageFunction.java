/*
 * Averages an attribute array's elements as decimals and returns the result as formatted text,
 * while describe supplies the info markup for the arrayaverage formatter.
 */
package LanneTro;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Returns the average value of the attribute array elements.
 */
public class ArrayAverageFunction implements FunctionDescriptor {

	/**
	 * Instance constructor.
	 */
	public ArrayAverageFunction() {
	}

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | arrayaverage]' desc='Returns the average of the attribute array elements.'>"
				+ "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
				+ "<output desc='A double value.'/>" + "</rsb:info>";
	}

	@Override
	public String evaluate4(String[] values, String[] arguments)
			throws FunctionException {
		// Running sum of all elements; it stays zero when the array is empty.
		BigDecimal avg = BigDecimal.ZERO;

		for (int i = 0; i < values.length; i++) {
			// Each element is converted by StringUtil.toDecimal, with BigDecimal.ZERO passed as
			// its fallback argument.
			avg = avg.add(StringUtil.toDecimal(values[i], BigDecimal.ZERO));
		}

		// An empty array gives 0.
		// Example: values "1","2" give 3/2 = 1.5.
		return StringUtil.formatDecimal(values.length == 0 ? avg : avg.divide(BigDecimal.valueOf(values.length),
				MathContext.DECIMAL64));
	}
}

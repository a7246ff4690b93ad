/*
 * Averages its arguments as decimals: each argument is parsed with zero as the fallback, summed
 * exactly as BigDecimal, divided by the argument count and formatted back to a string.
 */
package GardeZa;

import java.math.BigDecimal;
import java.math.MathContext;

public class ArrayAverageFormatter implements Formatter2
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='[rss:attr | arrayaverage]' desc='Returns the average of the attribute array elements.'>"
			+ "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
			+ "<output desc='A double value.'/>"
			+ "</rsb:info>";
	}

	@Override
	public String execute(String[] args, String[] currentArgs) throws ApiException2
	{
		BigDecimal sum = BigDecimal.ZERO;
		for(int i=0;i<args.length;i++)
		{
			// An unparsable argument adds zero but still counts in the divisor, so 2, x, 4
			// averages to 6 / 3 = 2.
			sum = sum.add(StringUtil.toDecimal(args[i], BigDecimal.ZERO));
		}
		// DECIMAL64 rounds to 16 significant digits, so 1/3 gives 0.3333333333333333; an empty
		// args array gives 0.
		return StringUtil.formatDecimal(args.length == 0 ? sum : sum.divide(BigDecimal.valueOf(args.length), MathContext.DECIMAL64));
	}
}

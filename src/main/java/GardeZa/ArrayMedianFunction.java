/*
 * Formats the median of a string array as a double. Each input is parsed with 0.0 as the fallback,
 * the values are sorted, and the middle value, or the mean of the two middle values, goes to the
 * double formatter.
 */
package GardeZa;

import java.util.Arrays;

public class ArrayMedianFunction implements Formatter2
{
	public ArrayMedianFunction()
	{
	}

  @Override
  public String getInfo()
  {
    return "<rsb:info title='[rss:attr | arraymedian]' desc='Returns the" +
        " median of the attribute array elements.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><output desc='A double value.'/></rsb:info>";
  }

	@Override
	public String format(String[] inputs, String[] params) throws ApiException2
	{
		double result = 0.0;
		double[] dValues = new double[inputs.length];

		for (int i = 0; inputs != null && i < inputs.length; i++)
		{
			dValues[i] = StringUtil.parseDouble(inputs[i], 0.0);
		}

		Arrays.sort(dValues);

		// An odd count takes the middle value: sorted [1,2,3] gives index 1, value 2. An empty
		// array skips both branches, so 0.0 is formatted.
		if (dValues.length % 2 == 1)
		{
			result = dValues[((dValues.length - 1) / 2)];
		}
		else if (dValues.length > 0)
		{
			// An even count averages the two middle values: [1,2,3,4] uses indexes 1 and 2, giving
			// 2.5.
			result = (dValues[((dValues.length / 2)) - 1] +
					  dValues[(dValues.length / 2)]) / 2;
		}

		return StringUtil.formatDouble(result);
	}
}

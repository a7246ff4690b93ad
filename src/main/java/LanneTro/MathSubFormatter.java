package LanneTro;

import java.math.BigDecimal;

/**
 * The mathsub formatter: the numeric attribute value less the parameter value, 1 by default.
 */
public class MathSubFormatter extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([value])]'" +
			" desc='Returns the difference between the numeric attribute value and the value specified by the parameter.'>" +
			"<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
			"<input name='value' desc='The optional numeric value to subtract the attribute value by.' default='1' />" +
			"<output desc='Result of subtracting the specified parameter value from the attribute value .'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] params) throws FunctionException
	{
		// The subtrahend defaults to 1, also when the parameter cannot be read; an unreadable
		// attribute value counts as 0.
		BigDecimal subtrahend = BigDecimal.valueOf(1);
		if (params != null && params.length > 0)
			subtrahend = StringUtil.toDecimal(params[0], subtrahend);

		BigDecimal minuend = StringUtil.toDecimal(value, BigDecimal.ZERO);
		return StringUtil.formatDecimal(minuend.subtract(subtrahend));
	}
}

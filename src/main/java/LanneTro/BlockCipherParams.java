package LanneTro;

import java.math.BigDecimal;

/**
 * The add formatter: returns the sum of the numeric attribute value and the parameter value
 * (default 1). Registered as RSSBUS.FORMATTERS.ADD; BlockParams (mathadd) is the same formatter.
 */
public class BlockCipherParams extends AttributeFormatter implements FunctionDescriptor
{
	@Override
	public String describe()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<rsb:info title='[rss:attr | ");
		sb.append(StringUtil.getFunctionName(this).toLowerCase());
		sb.append("([value])]' ");
		sb.append("desc='Returns the sum of the numeric attribute value and the value specified by the parameter.'>");
		sb.append("<ns prefix=Math             name=http://www.vendor.example/formatters/math />");
		sb.append("<input name='value' desc='The optional numeric value to add to the specified attribute value. Default is 1.' default='1'/>");
		sb.append("<output desc='Result of adding the specified parameter value to the attribute value.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

	@Override
	public String format(String value, String[] args) throws FunctionException
	{
		// Non-numeric input counts as zero; a non-numeric parameter counts as one. For example,
		// "5" with ["2.5"] gives 7.5.
		BigDecimal baseValue = StringUtil.toDecimal(value, BigDecimal.ZERO);
		BigDecimal addValue = BigDecimal.ONE;
		// A null or empty parameter array keeps the default increment of 1.
		if (args != null && args.length > 0)
			addValue = StringUtil.toDecimal(args[0], BigDecimal.ONE);
		return StringUtil.formatDecimal(baseValue.add(addValue));
	}
}

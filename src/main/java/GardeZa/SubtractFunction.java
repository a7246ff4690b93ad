/*
 * Formatter that subtracts a parameter value from a numeric attribute value using BigDecimal
 * arithmetic.
 */
package GardeZa;

import java.math.BigDecimal;

public class SubtractFunction extends BaseFormatter implements Formatter2 {
	@Override
	public String getInfo() {
		StringBuilder result = new StringBuilder();
		String name = StringUtil.functionName(this);
		result
				.append("<rsb:info title='[rss:attr | ")
				.append(name)
				.append("([value])]' desc='Returns the difference between the numeric attribute value and the value specified by the parameter.'>")
				.append(
						"<ns prefix=Math             name=http://www.vendor.example/formatters/math />")
				.append(
						"<input name='value' desc='The optional numeric value to subtract the attribute value by.' default='1' />")
				.append(
						"<output desc='Result of subtracting the specified parameter value from the attribute value .'/>")
				.append("</rsb:info>");

		return result.toString();
	}

	@Override
	public String format(String attributeValue, String[] parameters) throws ApiException2 {
		// The subtrahend defaults to 1, which is also the fallback passed when parsing the first
		// parameter. Attribute "10" gives 9 with no parameters and 7.5 with "2.5".
		BigDecimal parm = BigDecimal.valueOf(1);
		if (parameters != null && parameters.length > 0)
			parm = StringUtil.toDecimal(parameters[0], parm);

		// The attribute value is parsed with zero as its fallback.
		BigDecimal orig = StringUtil.toDecimal(attributeValue, BigDecimal.ZERO);
		BigDecimal dec = orig.subtract(parm);
		return StringUtil.formatDecimal(dec);
	}
}

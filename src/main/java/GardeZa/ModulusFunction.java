/*
 * A formatter that returns the remainder of the attribute value divided by its first argument, and
 * that supplies an XML-style description of itself for help text.
 */
package GardeZa;

public class ModulusFunction extends BaseFormatter implements Formatter2 {

	@Override
	public String getInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("<rsb:info title='[rss:attr | ");
		sb.append(StringUtil.formatterName(this));
		sb.append("(value)]' desc='Returns the modulus of the numeric attribute value divided by the specified parameter value.'>");
		sb.append("<ns prefix=Math             name=http://www.vendor.example/formatters/math />");
		sb.append("<input name='value' desc='The number to divide the attribute value by.' required='true' />");
		sb.append("<output desc='The modulus of the attribute value divided by the specified parameter.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

	@Override
	public String format(String name, String[] args) throws ApiException2 {
		// At least one argument is required; extra arguments are ignored.
		if (args.length < 1)
			throw new ApiException2(StringUtil.formatterName(this), "You must set one parameter.");
		// 0.0 and 1.0 are the defaults given to parseDouble for the value and the divisor. Java's
		// % on doubles keeps the dividend's sign, so a value of -7 with an argument of 3 gives
		// -1.0 before formatting.
		double dividend = StringUtil.parseDouble(name, 0.0); 
		return StringUtil.formatNumber(dividend % StringUtil.parseDouble(args[0], 1.0));
	}

}

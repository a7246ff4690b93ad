package LanneTro;

/**
 * The pow formatter: the numeric attribute value raised to the power given by the parameter, 2
 * by default.
 */
public class PowFormatter extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([value])]'" +
			" desc='Returns the numeric attribute value raised to the power specified by" +
			" the parameter value.'>" +
			"<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
			"<input name='value' desc='The optional power to raise the attribute value to." +
			" Default is 2.' default='2' />" +
			"<output desc='Result of raising the attribute value to the specified power.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] params) throws FunctionException
	{
		double power = 2.0;

		if ((params != null) && (params.length > 0))
			power = StringUtil.toDouble(params[0], 2.0);

		return StringUtil.formatDouble(Math.pow(StringUtil.toDouble(value, 0.0), power));
	}
}

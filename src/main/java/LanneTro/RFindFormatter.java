package LanneTro;

/**
 * The rfind formatter: the index of the last occurrence of the parameter in the attribute value.
 */
public class RFindFormatter extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "(value[, startindex])]' " +
			"desc='Returns the index of the last occurrence of the parameter in the attribute value, searching backward from startindex; -1 when there is none.'>" +
			"<ns prefix=String           name=http://www.vendor.example/formatters/string />" +
			"<input name='value' desc='The string to look for.' required='true'/>" +
			"<input name='startindex' desc='The optional index the backward search starts at. Default is the end.'/>" +
			"<output desc='The index, or -1.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] parameters) throws FunctionException
	{
		if (parameters.length < 1)
			throw new FunctionException(StringUtil.nameOf(this), "You must set at least one parameter.");
		int startindex = parameters.length > 1 ? StringUtil.toInt(parameters[1], value.length()) : value.length();
		return String.valueOf(value.lastIndexOf(parameters[0], startindex));
	}
}

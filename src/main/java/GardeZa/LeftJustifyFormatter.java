package GardeZa;

public class LeftJustifyFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "(integer_width[, character])]' " +
			"desc='Returns the attribute value left-justified in a string of length specified by the first parameter. Padding is done using the fillchar specified by the second parameter.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<input name='width'     desc='The total width of the output string.' required='true'/>" +
			  "<input name='character' desc='The optional character used for padding. The default is a space.' default=' ' />" +
			  "<output desc='The string left justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 1)
			throw new ApiException2(StringUtil.getClassName(this), "You must set at least one parameter.");
		char c = ' ';
		if (args.length > 1)
			c = args[1].charAt(0);
		int num = StringUtil.parseInt(args[0], 0);
		int width = Math.abs(num);
		if (value.length() >= width)
			return value;
		String padding = "";
		for (int i = 0; i < (width - value.length()); i++)
			padding = padding + c;
		// A negative width pads on the left instead.
		if (num < 0)
			return padding + value;
		return value + padding;
	}
}

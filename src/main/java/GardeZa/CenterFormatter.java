package GardeZa;

public class CenterFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | center(integer_width[, character])]' " +
			"desc='Returns the attribute value centered in a string of width specified by the first parameter. Padding is done using the fillchar specified by the second parameter.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<input name='width'     desc='The total width of the output string.' required='true'/>" +
			  "<input name='character' desc='The optional character used for padding. If not specified this defaults to a space.' default=' ' />" +
			  "<output desc='The centered string.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 1)
			throw new ApiException2(StringUtil.getClassName(this), "You must set one parameter.");
		char c = ' ';
		if (args.length > 1)
			c = args[1].charAt(0);
		long width = StringUtil.parseLong(args[0], 0);
		if (value.length() >= width)
			return value;
		long fill = width - value.length();
		String side = "";
		for (int i = 0; i < fill / 2L; i++)
			side += c;
		// An odd fill puts the extra character on the left: "ab" at width 7 gives "   ab  ".
		return side + ((fill % 2L == 0) ? "" : (c + "")) + value + side;
	}
}

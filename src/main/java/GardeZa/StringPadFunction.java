/*
 * Pads the attribute value to the width in params[0]. A zero or positive width pads on the left
 * and a negative one on the right, using the first character of params[1] or a space.
 */
package GardeZa;

public class StringPadFunction extends BaseFormatter implements Formatter2
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='[rss:attr | rjust(integer_width[, character])]' desc='Returns the right-justified attribute value in a string of length specified by the second parameter. Padding is done using the fillchar specified by the first parameter.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='width'     desc='The total width of the output string.' required='true'/><input name='character' desc='The optional character used for padding, if not specified this defaults to a space.' default=' ' /><output desc='The string right justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/></rsb:info>";
	}

	@Override
	public String format(String value, String[] params)
	throws ApiException2
	{
		if (params.length < 1)
		{
			throw new ApiException2(StringUtil.getName(this),
					"You must set at least one parameter.");
		}

		int n2 = 32;
		if (params.length > 1)
			n2 = params[1].charAt(0);

		int n = StringUtil.toInt(params[0], 0);
		int iLength = Math.abs(n);

		// A value whose length is at least the width is returned unchanged.
		if (value.length() < iLength)
		{
			int total = iLength - value.length();

			String paddings = "";
			for (int i = 0; i < total; i++)
				paddings += (char) n2;

			// For the value "ab", width 5 with "*" gives "***ab", and width -5 gives "ab   ".
			return n >= 0 ? paddings + value : value + paddings;
		}

		return value;
	}
}

package GardeZa;

import java.text.NumberFormat;
import java.util.Locale;

public class PercentageFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | percentage([integer_count])]' " +
			"desc='Returns the numeric value formatted as a percentage.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<input name='count' desc='The optional number that indicates how many places to the right of the decimal are displayed.' default='2'/>" +
			  "<output desc='The original value formated as a percentage.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		int places = 2;
		if (args != null && args.length > 0)
			places = StringUtil.toInt(args[0], 2);
		double num = StringUtil.toDouble(value, 0.0);
		NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);
		// Negative places keep the default fraction digits.
		if (places >= 0)
		{
			nf.setMaximumFractionDigits(places);
			nf.setMinimumFractionDigits(places);
		}
		return nf.format(num);
	}
}

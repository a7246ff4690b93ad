package GardeZa;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats a numeric value as an amount of money in US style, for example "1234.5" gives "$1,234.50".
 */
public class CurrencyFormatter extends BaseFormatter implements Function2
{
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | currency()]' desc='Returns the numeric value formatted as currency.'><ns prefix=String         name=http://www.formatter-vendor.example/formatters/string /><output desc='The original value formated as currency.'/></rsb:info>";
    }

    @Override
    public String format(final String value, final String[] args) throws ApiException2 {
        // A value that cannot be parsed formats as 0, as in the decimal formatter.
        double dvalue = StringUtil2.toDouble(value, 0.0);
        return NumberFormat.getCurrencyInstance(Locale.US).format(dvalue);
    }
}

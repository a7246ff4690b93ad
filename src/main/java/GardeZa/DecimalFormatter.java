package GardeZa;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats a numeric string as a US-locale decimal with a fixed number of fraction digits. It first
 * rounds half-up through BigDecimal, so the result follows the decimal text rather than the binary
 * double.
 */
public class DecimalFormatter extends BaseFormatter implements Function2
{
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | decimal([integer_count])]' desc='Returns the numeric value formatted as a decimal number.'><ns prefix=String         name=http://www.formatter-vendor.example/formatters/string /><input name='count' desc='The optional number that indicates how many places to the right of the decimal are displayed. Default is 2.' default='2'/><output desc='The original value formated as decimal.'/></rsb:info>";
    }
    
    @Override
    public String format(final String value, final String[] args) throws ApiException2 {
        // Two places is the default, and it is also used when args[0] does not parse as an int.
        int count = 2;
        if (args != null && args.length > 0) {
            count = StringUtil2.toInt(args[0], 2);
        }
        // A value that does not parse becomes 0.0, so "abc" gives "0.00".
        double dvalue = StringUtil2.toDouble(value, 0.0);
        final NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        // A negative count skips both the digit limits and the rounding, so the formatter's own
        // defaults apply.
        if (count >= 0) {
            formatter.setMaximumFractionDigits(count);
            formatter.setMinimumFractionDigits(count);
            // Building from Double.toString keeps the decimal text. For example, 2.675 with count
            // 2 gives 2.68, and 1234.5 gives "1,234.50" with US grouping.
            final BigDecimal bd = new BigDecimal(Double.toString(dvalue));
            dvalue = bd.setScale(count, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return formatter.format(dvalue);
    }
}

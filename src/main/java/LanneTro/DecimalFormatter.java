/*
 * Formats a numeric string as a US-locale decimal with a fixed count of fractional digits, taken
 * from the first option or 2; describe returns the help markup.
 */
package LanneTro;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

// Formats a numeric value with the given count of decimal places
public class DecimalFormatter extends FormatterBase implements Function4
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | decimal([integer_count])]' desc='Returns the numeric value formatted as a decimal number.'>" +
               "<ns prefix=String         name=http://www.product.example/formatters/string />" +
               "<input name='count' desc='The optional number that indicates how many places to the right of the decimal are displayed. Default is 2.' default='2'/>" +
               "<output desc='The original value formated as decimal.'/>" +
               "</rsb:info>";
    }

    @Override
    public String format(String value, String[] options) throws FunctionException
    {
        int count = 2;

        // A null or empty options array keeps the default of 2 places, and 2 is also the fallback
        // passed to the parse.
        if ((options != null) && (options.length > 0))
            count = StringUtil.parseInt(options[0], 2);

        double val = StringUtil.parseDouble(value, 0.0);

        NumberFormat formatter = NumberFormat.getInstance(Locale.US);

        // A negative count skips both the fixed digit settings and the rounding, leaving the
        // formatter's own defaults.
        if (count >= 0)
        {
            // Equal min and max pad as well as trim, so with count 3 "1234.5" prints as
            // "1,234.500"; the BigDecimal step rounds half up first, so "2.345" at count 2 gives
            // 2.35.
            formatter.setMaximumFractionDigits(count);
            formatter.setMinimumFractionDigits(count);

            // Force rounding.
            val = new BigDecimal(Double.toString(val)).setScale(count, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        return formatter.format(val);
    }
}

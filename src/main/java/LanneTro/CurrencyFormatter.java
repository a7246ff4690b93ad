package LanneTro;

import java.text.NumberFormat;
import java.util.Locale;

// Formats a numeric value as an amount of money
public class CurrencyFormatter extends FormatterBase implements Function4
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | currency()]' desc='Returns the numeric value formatted as currency.'>" +
               "<ns prefix=String         name=http://www.product.example/formatters/string />" +
               "<output desc='The original value formated as currency.'/>" +
               "</rsb:info>";
    }

    @Override
    public String format(String value, String[] options) throws FunctionException
    {
        // A value that cannot be parsed formats as 0, as in the decimal formatter.
        double val = StringUtil.parseDouble(value, 0.0);

        return NumberFormat.getCurrencyInstance(Locale.US).format(val);
    }
}

/*
 * Formats a value as its square root; getInfo returns markup describing the function, its
 * namespace and its output.
 */
package GardeZa;

public class SqrtFunction extends BaseFormatter implements Function2 {
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "()]' desc='Returns the square root of the numeric attribute value.'>" +
                "<ns prefix=Math             name=http://www.formatters.example/formatters/math />" +
                "<output desc='The square root of the attribute value.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws ApiException2 {
        return StringUtil.formatNumber(Math.sqrt(StringUtil.toDouble(value, 0.0)));
    }
}

package LanneTro;

/**
 * The round formatter: the numeric attribute value rounded to the number of decimal places
 * given as parameter.
 */
public class RoundFunction extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "([integer_value])]' " +
                "desc='Returns the numeric attribute value rounded to the number of decimal places specified by the parameter.'>" +
                "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
                "<input name='value' desc='The optional number of decimal places. Default is 2.' default='2' />" +
                "<output desc='Result of rounding the attribute value to the specified number of decimal places.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        int places = 2;
        // One optional parameter: the number of decimal places.
        if (params != null && params.length > 0)
            places = StringUtil.parseIntOrDefault(params[0], 2);
        return StringUtil.formatNumber(Math.round(StringUtil.toDouble(value, 0.0) * Math.pow(10, places)) / Math.pow(10, places));
    }
}

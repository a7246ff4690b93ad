package LanneTro;

/**
 * The sqrt formatter: the square root of the numeric attribute value.
 */
public class SqrtFunction extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "()]' " +
                "desc='Returns the square root of the numeric attribute value.'>" +
                "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
                "<output desc='The square root of the attribute value.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        // An unparsable attribute counts as 0.
        return StringUtil.formatNumber(Math.sqrt(StringUtil.toDouble(value, 0.0)));
    }
}

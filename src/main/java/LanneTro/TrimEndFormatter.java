package LanneTro;

/**
 * The trimend formatter: removes the white space at the end of the attribute value.
 */
public class TrimEndFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "()]' " +
                "desc='Removes the trailing white space from the attribute value.'>" +
                "<ns prefix=String           name=http://www.vendor.example/formatters/string />" +
                "<output desc='The attribute value without trailing white space.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        int end = value.length();
        while (end > 0 && Character.isWhitespace(value.charAt(end - 1)))
            end--;
        return value.substring(0, end);
    }
}

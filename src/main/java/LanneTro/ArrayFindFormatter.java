package LanneTro;

/**
 * The arrayfind formatter: the lowest zero-based index at which a value is found among the
 * values of the attribute.
 */
public class ArrayFindFormatter implements Function4
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "(value)]' " +
                "desc='Returns the lowest zero-based index at which the value is found among the values of the attribute.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='value' desc='The value to search for in the attribute values.' required='true' />" +
                "<output desc='The index at which the value is found.  If the value is not found, -1 is returned.'/>" +
                "</rsb:info>";
    }

    @Override
    public String evaluate4(String[] values, String[] params) throws FunctionException
    {
        if (params == null || params.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set at least one parameter.");
        if (values == null)
            throw new FunctionException(StringUtil.getFunctionName(this), "Attribute value is required.");
        for (int i = 0; i < values.length; i++)
        {
            if (params[0].equals(values[i]))
                return StringUtil.intToString(i);
        }
        return StringUtil.intToString(-1);
    }
}

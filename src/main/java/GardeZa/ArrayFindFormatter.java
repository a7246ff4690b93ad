package GardeZa;

/**
 * The arrayfind formatter: the lowest zero-based index at which a value is found among the
 * values of the attribute.
 */
public class ArrayFindFormatter implements Function2
{
    @Override
    public String getDescription()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.formatterName(this) + "(value)]' " +
                "desc='Returns the lowest zero-based index at which the value is found among the values of the attribute.'>" +
                "<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
                "<input name='value' desc='The value to search for in the attribute values.' required='true' />" +
                "<output desc='The index at which the value is found.  If the value is not found, -1 is returned.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String[] values, String[] args) throws ApiException2
    {
        if (args == null || args.length < 1)
            throw new ApiException2(StringUtil.formatterName(this), "You must set at least one parameter.");
        if (values == null)
            throw new ApiException2(StringUtil.formatterName(this), "Attribute value is required.");
        for (int i = 0; i < values.length; i++)
        {
            if (args[0].equals(values[i]))
                return StringUtil.intToString(i);
        }
        return StringUtil.intToString(-1);
    }
}

package LanneTro;

/**
 * The lfind formatter: the lowest zero-based index at which the substring is found in the
 * attribute value.
 */
public class SubstringIndexFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "(substring[, integer_startindex]) ]' " +
                "desc='Returns the lowest zero-based index at which the substring is found in the attribute value.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='substring' desc='The string to search for in the attribute value.' required='true' />" +
                "<input name='startindex' desc='The optional index at which to start the search.' default='0' />" +
                "<output desc='The index at which the substring is found.  If the substring is not found, -1 is returned.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        if (params.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set at least one parameter.");
        // The start index is clamped to the last character; a missing or unparsable second
        // parameter counts as 0, and a negative start is raised to 0.
        int startIndex = Math.min(params.length > 1 ? StringUtil.parseIntOr(params[1], 0) : 0, value.length() - 1);
        return StringUtil.intToString(value.indexOf(params[0], Math.max(startIndex, 0)));
    }

    public String apply(String value, String[] params) throws FunctionException { return format(value, params); }

    public String indexOf(String value, String[] params) throws FunctionException { return format(value, params); }
}

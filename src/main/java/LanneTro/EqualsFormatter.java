package LanneTro;

/**
 * Returns one of two strings depending on whether the attribute value equals the first argument.
 */
public class EqualsFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "(value[, ifequals][, ifnotequals])]' " +
                "desc='Compares the attribute value with the first parameter value and returns true (or ifequals) if they are equal and false (or ifnotequals) if they are not.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='value' desc='The string to compare with the attribute value.' required='true' />" +
                "<input name='ifequals' desc='The optional value returned if the attribute value equals the value represented by the first parameter.' default= 'true' />" +
                "<input name='ifnotequals' desc='The optional value returned if the attribute value does not equal the value represented by the first parameter.' default= 'false' />" +
                "<output desc='The string true/false or equals/notequals as described.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String text, String[] params) throws FunctionException
    {
        if (params.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set at least one parameter.");

        String ifequals = "true", ifnotequals = "false";

        if (params.length > 1)
            ifequals = params[1];

        if (params.length > 2)
            ifnotequals = params[2];

        // The comparison is case sensitive.
        return text.equals(params[0]) ? ifequals : ifnotequals;
    }
}

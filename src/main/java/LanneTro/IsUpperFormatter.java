package LanneTro;

/**
 * Checks whether the whole attribute value is uppercase and returns configurable texts.
 */
public class IsUpperFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | isupper([ifupper][, ifnotupper])]' " +
                "desc='Returns true (or ifupper) if all letters in the attribute value are uppercase and there is at least one character that is a letter, false (or ifnotupper) otherwise.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='ifupper' desc='The optional value returned if the attribute value is uppercase.' default= 'true' />" +
                "<input name='ifnotupper' desc='The optional value returned if the attribute value is not uppercase.' default= 'false' />" +
                "<output desc='The string true/false or ifupper/ifnotupper as described.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws FunctionException
    {
        String ifupper = "true", ifnotupper = "false";

        if (args != null && args.length > 0)
            ifupper = args[0];

        if (args != null && args.length > 1)
            ifnotupper = args[1];

        // Empty or null input counts as not uppercase.
        if (StringUtil.isNullOrEmpty(value))
            return ifnotupper;

        // Every character must be uppercase, so digits, spaces and punctuation also give ifnotupper.
        for (int idx = 0; idx < value.length(); idx++)
        {
            if (!Character.isUpperCase(value.charAt(idx)))
                return ifnotupper;
        }

        return ifupper;
    }
}

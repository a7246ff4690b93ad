package LanneTro;

/**
 * The isdigit formatter: tells whether every character of the attribute value is a digit.
 */
public class FunctionAlias extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "([truevalue][, falsevalue])]' " +
                "desc='Returns the first parameter when every character of the attribute value is a digit, and the second otherwise.'>" +
                "<ns prefix=String           name=http://www.vendor.example/formatters/string />" +
                "<input name='truevalue' desc='The value returned when the test holds.' default='true'/>" +
                "<input name='falsevalue' desc='The value returned otherwise.' default='false'/>" +
                "<output desc='truevalue or falsevalue.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws FunctionException
    {
        String ifTrue = (args != null && args.length > 0) ? args[0] : "true";
        String ifFalse = (args != null && args.length > 1) ? args[1] : "false";
        // An empty value is refused.
        if (StringUtil.isNullOrEmpty(value))
            return ifFalse;
        for (int i = 0; i < value.length(); i++)
        {
            if (!Character.isDigit(value.charAt(i)))
                return ifFalse;
        }
        return ifTrue;
    }
}

package LanneTro;

/**
 * The endswith formatter: tells whether the attribute value ends with the parameter.
 */
public class EndsWithFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + FunctionUtil.nameOf(this) + "(value[, truevalue][, falsevalue])]' " +
                "desc='Returns the second parameter when the attribute value ends with the first parameter, and the third otherwise.'>" +
                "<ns prefix=String           name=http://www.vendor.example/formatters/string />" +
                "<input name='value' desc='The ending to look for.' required='true'/>" +
                "<input name='truevalue' desc='The value returned when the attribute value ends with value.' default='true'/>" +
                "<input name='falsevalue' desc='The value returned otherwise.' default='false'/>" +
                "<output desc='truevalue or falsevalue.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String text, String[] params) throws FunctionException
    {
        if (params.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set one parameter.");
        String iftrue = params.length > 1 ? params[1] : "true";
        String iffalse = params.length > 2 ? params[2] : "false";
        return text.endsWith(params[0]) ? iftrue : iffalse;
    }
}

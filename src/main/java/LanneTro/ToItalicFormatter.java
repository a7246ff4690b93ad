package LanneTro;

/**
 * The toitalic formatter: puts the attribute value between i tags.
 */
public class ToItalicFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "()]' " +
                "desc='Returns the attribute value in italics (between i tags).'>" +
                "<ns prefix=Html             name=http://www.vendor.example/formatters/html />" +
                "<output desc='The attribute value in italics.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        return "<i>" + value + "</i>";
    }
}

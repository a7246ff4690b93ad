package LanneTro;

/**
 * The tolink formatter: an HTML anchor whose target is the first parameter and whose text is the
 * attribute value.
 */
public class ToLinkFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "(url)]' " +
                "desc='Creates a link to the resource specified by the parameter. The text represented by the attribute value is displayed as a hyperlink.'>" +
                "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
                "<input name='url' desc='The location of the resource.' required='true' /> " +
                "<output desc='The text represented by the attribute value displayed as a hyperlink.' />" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        if (params.length < 1)
            throw new FunctionException(StringUtil.getFunctionName(this), "You must set one parameter.");
        // Both the URL and the text are encoded, so a quote in the URL cannot end the href.
        return "<a href=\"" + encode(params[0]) + "\">" + encode(value) + "</a>";
    }

    /** A null value gives an empty string, not the text "null". */
    private static String encode(String text)
    {
        return text == null ? "" : StringUtil.xmlEncode(text, true);
    }
}

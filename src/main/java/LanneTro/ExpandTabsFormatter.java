package LanneTro;

public class ExpandTabsFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | expandtabs([integer_width])]' desc='Replaces all tab characters found in the attribute value with spaces. If the tab size specified by the parameter is not given, a default tab size of 8 characters is used.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='width' desc='The optional tab width, defaults to 8 if not specified.' default='8' />" +
                "<output desc='The original string value with tabs replaced by space characters.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String text, String[] params) throws FunctionException
    {
        int width = 8;

        // A parameter that does not parse falls back to a width of 8.
        if (params != null && params.length > 0)
            width = StringUtil.toInt(params[0], 8);

        String spaces = "";
        for (int i = 0; i < width; ++i)
            spaces += " ";

        // Each tab becomes a fixed number of spaces, with no column alignment.
        return text.replaceAll("\t", spaces);
    }
}

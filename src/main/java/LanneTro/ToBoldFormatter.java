package LanneTro;

/**
 * The tobold formatter: renders the attribute value in bold typeface.
 */
public class ToBoldFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "()]' " +
                "desc='Renders the text represented by the attribute value in bold typeface.'>" +
                "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
                "<output desc='The text rendered in bold typeface.' />" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        // Wraps the value in an HTML bold tag. The parameters are not used.
        return "<b>" + value + "</b>";
    }
}

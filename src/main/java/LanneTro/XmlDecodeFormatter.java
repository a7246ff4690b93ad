/*
 * Formatter that XML-decodes an attribute value and describes itself with an XML info block.
 */
package LanneTro;

public class XmlDecodeFormatter extends AttributeFormatter implements FunctionDescriptor
{
    public XmlDecodeFormatter()
    {
    }

    @Override
    public String describe()
    {
        // The descriptor text is fixed fragments appended in order.
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title = '[rss:attr | xmldecode()]'");
        sb.append(" desc='Converts the attribute value to a XML decoded string.'>");
        sb.append("<ns prefix=");
        sb.append("String");
        sb.append("         name=");
        sb.append("http://www.acme.example/formatters/string");
        sb.append(" />");
        sb.append("<output desc='The result of XML decoding.'/>");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    @Override
    public String format(String value, String[] args) throws FunctionException
    {
        // Values that FunctionUtil.isEmpty reports as empty yield "" without reaching xmlDecode,
        // so the result is never null.
        if (FunctionUtil.isEmpty(value))
        {
            return "";
        }
        return FunctionUtil.xmlDecode (value);
    }
}

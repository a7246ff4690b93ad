/*
 * Formatter that XML-decodes an attribute value through TextUtil.xmlDecode and returns an empty
 * string for null or empty input; getDescription returns the markup that describes it.
 */
package GardeZa;

public class XmlDecodeFormatter extends BaseFormatter implements Formatter2 {

    @Override
    public String getDescription() {
        return new StringBuilder()
            .append("<rsb:info title = '[rss:attr | xmldecode()]' desc='Converts the attribute value to a XML decoded string.'>")
            .append("<ns prefix=String         name=http://www.vendor.example/formatters/string />")
            .append("<output desc='The result of XML decoding.'/>")
            .append("</rsb:info>")
            .toString();
    }

    @Override
    public String format(final String data, final String[] args) throws ApiException2 {
        if (TextUtil.isNullOrEmpty(data)) {
            return "";
        }
        return TextUtil.xmlDecode(data);
    }
}

/*
 * Formatter that base64-decodes a single attribute value, describing itself with an info block
 * that names its usage and output.
 */
package GardeZa;

public class Base64DecodeFormatter extends BaseFormatter implements Function2
{
    @Override
    public String getDescription() {
        final StringBuffer desc = new StringBuffer();
        desc.append("<rsb:info title = '[rss:attr | base64decode()]' desc='Converts the attribute value to a base 64 decoded string.'>");
        desc.append("<ns prefix=String         name=http://www.rssbus.com/formatters/string />");
        desc.append("<output desc='The result of base 64 decoding.'/>");
        desc.append("</rsb:info>");
        return desc.toString();
    }

    @Override
    public String format(String value, String[] parameters) throws ApiException2 {
        // Null and empty input yield an empty string rather than reaching the decoder.
        if (StringUtil.isNullOrEmpty(value)) {
            return "";
        }
        return StringUtil.base64Decode(value);
    }
}

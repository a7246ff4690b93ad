/*
 * Attribute formatter that URL-encodes its value with StringUtil.urlEncode, ignoring the
 * arguments, and describes itself with a metadata markup string.
 */
package LanneTro;

public class UrlEncodeFormatter extends AttributeFormatter implements FunctionDescriptor {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | urlencode()]' desc='Converts the attribute value to a URL encoded string.'><ns prefix=HTML             name=http://www.vendor.example/formatters/html /><output desc='The result of URL encoding.'/></rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws FunctionException {
        return StringUtil.urlEncode(value);
    }
}

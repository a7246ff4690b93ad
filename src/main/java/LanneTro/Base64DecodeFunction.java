/*
 * Formatter function that base-64 decodes an attribute value through StringUtil and ignores its
 * arguments.
 */
package LanneTro;

public class Base64DecodeFunction extends FormatterBase implements Function4 {

    @Override
    public String describe() {
        return "<rsb:info title = '[rss:attr | base64decode()]' desc='Converts the attribute value to a base 64 decoded string.'>" +
                "<ns prefix=String         name=http://www.formatter-ns.example/formatters/string />" +
                "<output desc='The result of base 64 decoding.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] arguments) throws FunctionException {

        // Null or empty input yields an empty string without trying to decode.
        if (StringUtil.isNullOrEmpty(value)) {
            return "";
        } else {
            return StringUtil.base64Decode(value);
        }
    }
}

/*
 * A formatter that HTML-decodes an attribute value, with describe supplying its metadata markup.
 * An empty value, as judged by StringUtil.isEmpty, returns an empty string without decoding.
 */
package LanneTro;

public class HtmlDecodeFunction extends FormatterBase implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title = '[rss:attr | htmldecode()]' desc='Converts the attribute value to an HTML-decoded string.'>"
        + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
        + "<output desc='The result of HTML decoding.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] hints) throws FunctionException {
    if(StringUtil.isEmpty(value)) {
      return "";
    }
    return StringUtil.htmlDecode(value);
  }
}

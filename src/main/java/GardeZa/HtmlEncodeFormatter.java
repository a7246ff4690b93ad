package GardeZa;

public class HtmlEncodeFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([escapespaces])]' desc='Converts the attribute value to an HTML-encoded string.'>"
        + "<ns prefix='Html'           name=http://www.vendor.example/formatters/html />"
        + "<input name='escapespaces' desc='Whether spaces are written as &amp;nbsp;.' default='false'/>"
        + "<output desc='The HTML-encoded string.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws ApiException2 {
    if (StringUtil.isEmpty(value))
      return "";
    String encoded = StringUtil.xmlEncode(value, true);
    if (args != null && args.length > 0 && args[0].toLowerCase().equals("true"))
      encoded = encoded.replace(" ", "&nbsp;");
    return encoded;
  }
}

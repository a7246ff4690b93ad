package LanneTro;

/**
 * The base64encode formatter: the attribute value encoded as base 64.
 */
public class Base64EncodeFormatter extends AttributeFormatter implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title = '[rss:attr | base64encode()]' desc='Converts the attribute value to a base 64 encoded string.'>" +
           "<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
           "<output desc='The result of base 64 encoding.'/>" +
           "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    // Null or empty input gives an empty string.
    if (StringUtil.isNullOrEmpty(value)) {
      return "";
    }
    return StringUtil.base64EncodeString(value);
  }
}

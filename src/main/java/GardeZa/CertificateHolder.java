package GardeZa;

/**
 * The nowhitespace formatter: removes the white space from the attribute value.
 */
public class CertificateHolder extends BaseFormatter implements Formatter2 {

  static final String WHITESPACE_PATTERN = "\\s+";

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "()]' "
        + "desc='Removes the white space from the string represented by the attribute value.'>"
        + "<ns prefix='String'         name=http://www.vendor.example/formatters/string />"
        + "<output desc='The attribute value without white space.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws ApiException2 {
    return value.replaceAll(WHITESPACE_PATTERN, "");
  }
}

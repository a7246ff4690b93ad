package LanneTro;

/**
 * The capitalize formatter: uppercases only the first character of a value.
 */
public class CapitalizeFormatter extends AttributeFormatter implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | capitalize()]' desc='Returns the original attribute value with only its first character capitalized.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='The attribute value with its first letter capitalized.'/></rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    // Null or empty input gives "" rather than null.
    if (StringUtil.isNullOrEmpty(value)) {
      return "";
    }
    char first = value.charAt(0);
    // Only a leading letter changes; the rest of the value is left as it is.
    if (Character.isLetter(first)) {
      first = Character.toUpperCase(first);
    }
    return first + value.substring(1);
  }
}

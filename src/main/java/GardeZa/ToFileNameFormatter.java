package GardeZa;

public class ToFileNameFormatter extends BaseFormatter implements Formatter2 {

  /** Characters a file name may not hold; each becomes an underscore. */
  private static final String INVALID_CHARS = "\\/:*?\"<>|";

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "()]' "
        + "desc='Converts the attribute value to a valid file name. Replaces invalid characters with an underscore (_).'>"
        + "<ns prefix='Path'           name=http://www.vendor.example/formatters/path />"
        + "<output desc='The file name.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws ApiException2 {
    if (value == null)
      return null;
    // A name of dots only becomes as many underscores.
    if (value.replaceAll("\\.", "").equals("")) {
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < value.length(); ++i)
        result.append('_');
      return result.toString();
    }
    String fileName = value.length() > 255 ? value.substring(0, 255) : value;
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < fileName.length(); ++i) {
      char c = fileName.charAt(i);
      result.append(INVALID_CHARS.indexOf(c) >= 0 || c < 32 ? '_' : c);
    }
    return result.toString();
  }
}

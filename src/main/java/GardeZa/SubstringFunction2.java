package GardeZa;

public class SubstringFunction2 extends BaseFormatter implements Formatter2 {
  /**
   * Gets metadata describing its transformation
   */
  @Override
  public String getInfo() {
    return ("<rsb:info title='[rss:attr | substring(integer_index[, integer_length])]' desc='" +
            "Returns a substring of the attribute value; starts at the index specified by the parameter and counts to the right." +
            "'>" +
            "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
            "<input name='index' desc='The zero-based index at which the substring starts from the right.' required='true' />" +
            "<input name='length' desc='The optional length of characters from the start index. The substring to the end is returned if length is not specified.'/>" +
            "<output desc='The substring.'/>" +
            "</rsb:info>");
  }

  /**
   * Formats the value.
   *
   * @param value Value to be formatted
   * @param arguments Optional arguments for the function
   *
   * @return Formatted value
   *
   * @throws ApiException2 Thrown if the formatter was not involved properly
   */
  @Override
  public String format(String value, String[] arguments) throws ApiException2 {

    // A null arguments array throws NullPointerException here. A non-numeric index falls back to
    // 0.
    if (arguments.length < 1) {
      throw new ApiException2(StringUtil.getClassName(this), "You must set one parameter.");
    }

    int index = StringUtil.toInt(arguments[0], 0);
    int length = -1;
    if (arguments.length > 1) length = StringUtil.toInt(arguments[1], -1);

    // A negative index, or one at or beyond the length, returns the value unchanged.
    if (index < 0 || value.length() <= index) {
      return value;
    }

    if (length < 0) {
      // if length is not specified, assume it's up to the end
      value = value.substring(0, value.length() - index);
    } else {
      // for a positive length: from the right
      int rightIndex = Math.min(value.length(), index + length);
      value = value.substring(value.length() - rightIndex, value.length() - index);
    }

    return value;
  }
}

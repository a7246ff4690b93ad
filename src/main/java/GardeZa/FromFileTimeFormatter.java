package GardeZa;

public class FromFileTimeFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([outputformat])]' desc='Converts the Windows file time in the attribute value to a date, formatted as specified by the parameter.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='outputformat' desc='The optional output format specifier.'/>"
        + "<output desc='The formatted date.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws ApiException2 {
    try {
      // A value that is not a whole number falls back to now.
      CalendarDate d = StringUtil.isInteger(StringUtil.normalize(value))
          ? new CalendarDate(StringUtil.toLong(value, 0L), true) : DateValue2.now();
      String fmt = (args != null && args.length > 0) ? args[0] : null;
      return d.format(fmt);
    } catch (Exception ex) {
      throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(ex));
    }
  }
}

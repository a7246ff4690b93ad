package GardeZa;

public class ToUtcFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([outputformat][, inputformat])]' desc='Returns the date specified by the attribute value converted to UTC and formatted as specified by the outputformat parameter if one was provided.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='outputformat' desc='The optional output format specifier.' default=' ' />"
        + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
        + "<output desc='The formatted UTC date.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws ApiException2 {
    try {
      String outputFormat = null;
      String inputFormat = null;
      if (args != null) {
        if (args.length > 0) {
          outputFormat = args[0];
        }
        if (args.length > 1) {
          inputFormat = args[1];
        }
        if (StringUtil.isBlank(outputFormat)) {
          outputFormat = inputFormat;
        }
      }
      CalendarDate date = StringUtil.parseDate(value, DateValue2.now(), inputFormat);
      return date.formatInLocale(outputFormat, true, java.util.Locale.US);
    } catch (Exception e) {
      throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
}

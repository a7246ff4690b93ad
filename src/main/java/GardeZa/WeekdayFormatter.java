package GardeZa;

public class WeekdayFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([inputformat])]' desc='Returns the day of the week as an integer where Monday is 0 and Sunday is 6.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
        + "<output desc='The day of the week, 0 (Monday) to 6 (Sunday).'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] options) throws ApiException2 {
    try {
      String inputformat = null;
      if (options != null && options.length > 0) inputformat = options[0];
      int dayOfWeek = StringUtil.parseDate(value, DateValue2.now(), inputformat).getDayOfWeek() - 1;
      if (dayOfWeek < 0) {
        dayOfWeek = 6;
      }
      return StringUtil.toText(dayOfWeek);
    } catch (Exception e) {
      throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
}

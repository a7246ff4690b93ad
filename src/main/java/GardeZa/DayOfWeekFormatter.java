package GardeZa;

public class DayOfWeekFormatter extends BaseFormatter implements Formatter2 {

  private static final String[] DAY_NAMES = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([inputformat])]' desc='Returns the name of the day of the week of the date represented by the attribute value.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
        + "<output desc='The day of the week, Monday to Sunday.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] options) throws ApiException2 {
    try {
      String inputformat = null;
      if (options != null && options.length > 0) inputformat = options[0];
      // shift so that Monday is 0 and Sunday is 6
      int day = StringUtil.parseDate(value, DateValue2.now(), inputformat).getDayOfWeek() - 1;
      if (day < 0) {
        day = 6;
      }
      return DAY_NAMES[day];
    } catch (Exception e) {
      throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
}

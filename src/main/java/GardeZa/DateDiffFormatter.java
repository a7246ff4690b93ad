package GardeZa;

public class DateDiffFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([interval][, value][, inputformat])]' desc='Returns the difference (in units specified by the first parameter) between now and the date specified by the second parameter.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='interval' desc='The unit the difference is given in. Specify day, hour, minute, second, or millisecond.' default='Minute' values='Day,Hour,Minute,Second,Millisecond'/>"
        + "<input name='value' desc='The date to compare with attribute value. Default is now.'/>"
        + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
        + "<output desc='The difference between the two dates.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws ApiException2 {
    try {
      String intervalName = "Minute";
      String inputFormat = null;
      CalendarDate compareDate = DateValue2.now();
      if (args != null) {
        if (args.length > 0) {
          intervalName = StringUtil.orDefault(args[0], "Minute");
        }
        if (args.length > 2) {
          inputFormat = args[2];
        }
        if (args.length > 1 && !"".equals(args[1])) {
          compareDate = DateValue2.parse(args[1], inputFormat);
        }
      }
      // An unknown interval name stays -1, which diff refuses.
      int interval = -1;
      String c = intervalName.toLowerCase();
      if (c.equals("day")) {
        interval = CalendarDate.DAYS;
      } else if (c.equals("hour")) {
        interval = CalendarDate.HOURS;
      } else if (c.equals("minute")) {
        interval = CalendarDate.MINUTES;
      } else if (c.equals("second")) {
        interval = CalendarDate.SECONDS;
      } else if (c.equals("millisecond")) {
        interval = CalendarDate.MILLISECONDS;
      }
      CalendarDate time = StringUtil.parseDate(value, DateValue2.now(), inputFormat);
      return String.valueOf(time.diff(compareDate, interval));
    } catch (Exception e) {
      throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
}

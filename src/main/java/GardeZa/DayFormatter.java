package GardeZa;

public class DayFormatter extends BaseFormatter implements Formatter2 {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
        + "([inputformat])]' desc='Returns the day component, expressed as a value between 1 and 31, of the date represented by the attribute value.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
        + "<output desc='The number representation of the day of the month.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] options) throws ApiException2 {
    try {
      String inputformat = null;
      if (options != null && options.length > 0) inputformat = options[0];
      return StringUtil.toText(StringUtil.parseDate(value, DateValue2.now(), inputformat).getDay());
    } catch (Exception e) {
      throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(e));
    }
  }
}

/*
 * Date formatter that measures the gap between the attribute value and a comparison date, in a
 * unit chosen by name. describe returns the markup that documents the parameters. format reads the
 * optional interval, comparison date and input format from args, maps the interval name to a
 * numeric code and asks the parsed value for its difference. Any failure along the way is rethrown
 * as a FunctionException that carries the function name and the original message.
 */
package LanneTro;

public class DateDiffFunction2 extends AttributeFormatter implements FunctionDescriptor {

  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | "
        + StringUtil.functionName(this)
        + "([interval][, value][, inputformat])]' desc='Returns the difference (in units "
        + "specified by the first parameter) between now and the date specified "
        + "by the second parameter.'>"
        + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
        + "<input name='interval' desc='The optional interval you want the result "
        + "in. Specify day, hour, minute, second, or millisecond.' default='Minute' "
        + "values='Day,Hour,Minute,Second,Millisecond'/>"
        + "<input name='value' desc='The optional string representation of the date to compare "
        + "with attribute value. Default is now.'/>"
        + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
        + "<output desc='The difference between the two dates.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] args) throws FunctionException {
    try {
      String intervalName = "Minute";
      String inputFormat = null;
      Context3 compareDate = Context3.now();
      if (args != null) {
        if (args.length > 0) {
          intervalName = StringUtil.orDefault(args[0], "Minute");
        }
        // The input format is read before the comparison date is parsed, so both dates are read
        // with the same format.
        if (args.length > 2) {
          inputFormat = args[2];
        }
        // An empty second argument keeps the current time as the comparison date.
        if (args.length > 1 && !"".equals(args[1])) {
          compareDate = Context3.parse(args[1], inputFormat);
        }
      }
      int interval = -1;
      // Lower-casing makes the match case-insensitive, so "HOUR" gives code 1; a name that matches
      // nothing leaves the code at -1.
      String c = intervalName.toLowerCase();
      // interval codes: 0 day, 1 hour, 2 minute, 3 second, 4 millisecond
      if (c.equals("day")) {
        interval = 0;
      } else if (c.equals("hour")) {
        interval = 1;
      } else if (c.equals("minute")) {
        interval = 2;
      } else if (c.equals("second")) {
        interval = 3;
      } else if (c.equals("millisecond")) {
        interval = 4;
      }

      Context3 time = StringUtil.parseDate(value, Context3.now(), inputFormat);
      return StringUtil.toStringValue(time.differenceIn(compareDate, interval));
    } catch (Exception e) {
      throw new FunctionException(StringUtil.functionName(this), StringUtil.messageOf(e));
    }
  }
}

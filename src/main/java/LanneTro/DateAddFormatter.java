/*
 * Adds a signed number of year, month, day, hour, minute, second or millisecond units to a parsed
 * date and formats the result. describe returns the help markup that lists these arguments.
 */
package LanneTro;

public class DateAddFormatter extends AttributeFormatter implements FunctionDescriptor
{
  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([interval][, integer_value][, outputformat][, inputformat])]' " + "desc='Returns a string value of the datetime that results from adding the specified number interval (a signed integer) to the specified date part of the date.'>" + "<ns prefix='Date'           name='http://www.vendor.example/formatters/date' />" +
          "<input name='interval' desc='The optional interval you want to add.  Specify year, month, day, hour, minute, second, or millisecond.' default='Minute' values='Year,Month,Day,Hour,Minute,Second,Millisecond'/>" + "<input name='value' desc='The optional number of intervals you want to add. Can either be positive for dates in the future or negative for dates in the past.' default='1'/>" + "<input name='outputformat' desc='The optional output format specifier. Valid specifiers include d(short date pattern), D(long date pattern), f(long date/short time pattern), " +
          "F(long date/time pattern), g(general short date/time pattern), G(general short date/long time pattern), r or R(RFC1123 pattern), s(sortable date/time pattern)," + " t(short time pattern), T(long time pattern), file(Windows file time), MM/dd/yy, etc.' />" + "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
          "<output desc='String representation of the modified date and time.'/>" + "</rsb:info>";
  }

  @Override
  public String format(String input, String []args) throws FunctionException
  {
    try
    {
      String interval = "Minute";
      int value = 1;
      String outputFormat = null;
      String inputFormat = null;

      if (args != null)
      {
        if (args.length > 0)
           interval = StringUtil.orDefault(args[0], "Minute");
        if (args.length > 1)
           value = StringUtil.parseIntOrDefault(args[1], 1);

        if (args.length > 2)
           outputFormat = args[2];
        if (args.length > 3)
           inputFormat = args[3];

        // A blank output format falls back to the input format. This happens only when arguments
        // are given; with null args both stay null.
        if (StringUtil.isBlank(outputFormat))
           outputFormat = inputFormat;
      }

      // The current time goes to toDateTime as its second argument, next to the input and the
      // optional input format.
      Context3 date = StringUtil.toDateTime(input, Context3.now(), inputFormat);
      String smallInterval = interval.toLowerCase();

      if (smallInterval.equals("year"))
         date.addYears(value);
      else if (smallInterval.equals("month"))
         date.addMonths(value);
      else if (smallInterval.equals("day"))
         date.addDays(value);
      else if (smallInterval.equals("hour"))
         date.addHours(value);
      else if (smallInterval.equals("minute"))
         date.addMinutes(value);
      else if (smallInterval.equals("second"))
         date.addSeconds(value);
      else if (smallInterval.equals("millisecond"))
         date.addMilliseconds(value);
      else
         throw new FunctionException(StringUtil.nameOf(this), "Wrong interval specified.");

      return date.format(outputFormat);
    }
    catch (Exception ex)
    {
      throw new FunctionException(StringUtil.nameOf(this), StringUtil.errorMessage(ex));
    }
  }
}

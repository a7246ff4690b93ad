/*
 * Shifts a date string by a signed number of intervals and formats the result. format reads up to
 * four optional arguments in this order: interval, count, output format and input format. It
 * parses the date with the input format, applies the one add method that matches the interval, and
 * formats the result with the output format. getHelpXml describes the same arguments, defaults and
 * interval names for help output.
 */
package GardeZa;

public class DateAddFunction extends BaseFormatter implements Formatter2
{
  @Override
  public String getHelpXml() 
  {
    // The defaults and interval names listed here match the ones format applies, so a change on
    // either side needs the same change on the other.
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([interval][, integer_value][, outputformat][, inputformat])]' " +
	          "desc='Returns a string value of the datetime that results from adding the specified number interval (a signed integer) to the specified date part of the date.'>" +
            "<ns prefix='Date'           name='http://www.vendor.example/formatters/date' />" +
	          "<input name='interval' desc='The optional interval you want to add.  Specify year, month, day, hour, minute, second, or millisecond.' default='Minute' " +
	          "values='Year,Month,Day,Hour,Minute,Second,Millisecond'/>" +
            "<input name='value' desc='The optional number of intervals you want to add. Can either be positive for dates in the future or negative for dates in the past.' default='1'/>" +
	          "<input name='outputformat' desc='The optional output format specifier. Valid specifiers include " +
                "d(short date pattern), " +
                "D(long date pattern), " +
                "f(long date/short time pattern), " +
                "F(long date/time pattern), " +
                "g(general short date/time pattern), " +
                "G(general short date/long time pattern), " +
                "r or R(RFC1123 pattern), " +
                "s(sortable date/time pattern), " +
                "t(short time pattern), " +
                "T(long time pattern), " +
                "file(Windows file time), " +
                "MM/dd/yy, etc.' />" +
            "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
            "<output desc='String representation of the modified date and time.'/>" +
          "</rsb:info>";
  }

  @Override
  public String format(String dateStr, String[] dateformats) throws ApiException2
  {
     try
     {
        // These defaults apply when the argument array is null or too short: Minute as the
        // interval and 1 as the count.
        String fdt = "Minute";
        int vi = 1;
        String dateformat = null;
        String initialDateFormat = null;
        if (dateformats != null)
        {
          if (dateformats.length > 0)
            fdt = StringUtil.orDefault(dateformats[0], "Minute");
          if (dateformats.length > 1)
            vi = StringUtil.toInt(dateformats[1], 1);
          if (dateformats.length > 2)
            dateformat = dateformats[2];
          if (dateformats.length > 3)
            initialDateFormat = dateformats[3];
          // With no output format the result is formatted with the input format; when neither is
          // given, null is passed to dt.format.
          if (StringUtil.isNullOrEmpty(dateformat))
            dateformat = initialDateFormat;
        }

        DateValue2 dt = StringUtil.toDate(dateStr, DateValue2.now(), initialDateFormat);
        // Lowercasing makes the interval match case-insensitive, so Day, DAY and day all pick
        // addDays; for example, the arguments {"Day", "-2"} move the date back two days.
        fdt = fdt.toLowerCase();
        if (fdt.equals("year"))
          dt.addYears(vi);
        else if (fdt.equals("month"))
          dt.addMonths(vi);
        else if (fdt.equals("day"))
          dt.addDays(vi);
        else if (fdt.equals("hour"))
          dt.addHours(vi);
        else if (fdt.equals("minute"))
          dt.addMinutes(vi);
        else if (fdt.equals("second"))
          dt.addSeconds(vi);
        else if (fdt.equals("millisecond"))
          dt.addMilliseconds(vi);
        else
          throw new ApiException2(StringUtil.nameOf(this), "Wrong interval specified.");
        return dt.format(dateformat);
  }catch(Exception e)
     {
        // Every failure is rewrapped here, including the unknown-interval exception thrown above,
        // so callers see an ApiException2 carrying this formatter's name and the caught error's
        // message.
        throw new ApiException2(StringUtil.nameOf(this), StringUtil.errorMessage(e));
   }
  }
}

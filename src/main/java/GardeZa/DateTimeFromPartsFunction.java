/*
 * Implements a seven-argument datetime function that turns string arguments for year, month, day,
 * hour, minute, seconds and milliseconds into a formatted datetime string. getHelpXml returns
 * fixed descriptive markup. evaluate checks the argument count, parses each argument as a decimal
 * int, builds a CalendarDate and formats it.
 */
package GardeZa;

/**
 * Implements a SQL function to return the datetime value for the specified year, month, day, hour, minutes, seconds
 * and milliseconds. The syntax for this function is as follows: DATETIMEFROMPARTS(&lt;integer_year&gt;,
 * &lt;integer_month&gt;, &lt;integer_day&gt;, &lt;integer_hour&gt;,&lt;integer_minute&gt;,
 * &lt;integer_seconds&gt;, &lt;integer_milliseconds&gt;)
 */

public class DateTimeFromPartsFunction implements Formatter2
{
  // --------------------------------------------------------------------------

  /**
   * Returns the help XML describing this function.
   */

  @Override
  public String getHelpXml()
  {
    // Built from constant pieces, so the markup never varies; it marks all seven inputs as
    // required and declares a datetime output.
    return
      "<rsb:info title='DATETIMEFROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute, integer_seconds, integer_milliseconds)' desc='Returns the datetime value for the specified year, month, and day.'>" +
      "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
      "<input name='year' desc='The integer expression specifying the year.' req=true/>" +
      "<input name='month' desc='The integer expression specifying the month.' req=true/>" +
      "<input name='day' desc='The integer expression specifying the day.' req=true/>" +
      "<input name='hour' desc='The integer expression specifying the hour.' req=true/>" +
      "<input name='minute' desc='The integer expression specifying the minute.' req=true/>" +
      "<input name='seconds' desc='The integer expression specifying the seconds.' req=true/>" +
      "<input name='milliseconds' desc='The integer expression specifying the milliseconds.' req=true/>" +
      "<output desc='The datetime value for the specified date and time.' xs:type='datetime'/>" +
      "</rsb:info>";
  }

  // --------------------------------------------------------------------------

  /**
   * Implements the DATETIMEFROMPARTS() function. If an error occurs, this method throws ApiException2.
   */

  @Override
  public String evaluate(String[] params) throws ApiException2
  {
    // Exactly seven arguments are accepted; six or eight raise the same error before any parsing.
    if (params.length != 7)
      throw ErrorFactory.create(StringUtil.nameOf(this), "You must set seven parameters.");

    // Arguments are parsed in order and the first bad one ends evaluation. For example, with "x"
    // as year and "y" as month, only the year error is reported.
    int year, month, day, hour, minute, seconds, milliseconds;
    try
    {
      // Integer.parseInt accepts an optional sign but no spaces or decimals, so " 5" or "5.0"
      // fails, and a null element throws NumberFormatException, which this catch reports the same
      // way.
      year = Integer.parseInt(params[0]);
    } 
    catch (Exception e)
    {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Year is not a valid value.");
    }
    try
    {
      month = Integer.parseInt(params[1]);
    } 
    catch (Exception e)
    {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Month is not a valid value.");
    }
    try
    {
      day = Integer.parseInt(params[2]);
    } 
    catch (Exception e)
    {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Day is not a valid value.");
    }
    try
    {
      hour = Integer.parseInt(params[3]);
    } 
    catch (Exception e)
    {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Hour is not a valid value.");
    }
    try
    {
      minute = Integer.parseInt(params[4]);
    } 
    catch (Exception e)
    {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Minutes is not a valid value.");
    }
    try
    {
      seconds = Integer.parseInt(params[5]);
    } 
    catch (Exception e)
    {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Seconds is not a valid value.");
    }
    try
    {
      milliseconds = Integer.parseInt(params[6]);
    } 
    catch (Exception e)
    {
      throw ErrorFactory.create(StringUtil.nameOf(this), "Milliseconds are not a valid value.");
    }

    // No range check happens here; values such as month 13 or hour 25 reach CalendarDate
    // unchanged.
    CalendarDate date = new CalendarDate(year, month, day, hour, minute, seconds, milliseconds);
    // The pattern is passed as given; the meaning of each letter group, including "fff", is
    // decided by CalendarDate.format.
    return date.format("yyyy-MM-dd HH:mm:ss.fff");
  }
}

/*
 * Implements SMALLDATETIMEFROMPARTS: format takes exactly five integer strings for year, month,
 * day, hour and minute, builds a CalendarDate with zero seconds and returns it as yyyy-MM-dd
 * HH:mm:ss text. Each part is parsed in its own try block, so an error names the field at fault.
 */
package GardeZa;

//@formatter:off
public class SmallDateTimeFormatter implements Formatter2 {
	public SmallDateTimeFormatter() {}
	
	@Override
	public String getInfo() {
		return "<rsb:info title='SMALLDATETIMEFROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute)' desc='Returns the datetime value for the specified date and time.'><ns prefix=SqlDate         name=http://www.vendor.example/formatters/string /><input name='year' desc='The integer expression specifying the year.' req='true'/><input name='month' desc='The integer expression specifying the month.' req='true'/><input name='day' desc='The integer expression specifying the day.' req='true'/><input name='hour' desc='The integer expression specifying the hour.' req='true'/><input name='minute' desc='The integer expression specifying the minute.' req='true'/><output desc='The datetime value for the specified date and time.' xs:type='datetime'/></rsb:info>";
	}
	
	@Override
	public String format(String[] params) throws ApiException2 {
		// Four or six parameters are both rejected; the count must be exactly five.
		if (params.length != 5)
			throw ErrorFactory.create(StringUtil2.functionNameOf(this), "You must set five parameters.");
	    int year, month, day, hour, min;
	    try {
	      // parseInt rejects null, decimals such as 2.5, surrounding spaces and values outside int
	      // range; each is reported as an invalid year.
	      year = Integer.parseInt(params[0]);
	    } catch (Exception e) {
	      throw ErrorFactory.create(StringUtil2.functionNameOf(this), "Year is not a valid value.");
	    }
	    try {
	      month = Integer.parseInt(params[1]);
	    } catch (Exception e) {
	      throw ErrorFactory.create(StringUtil2.functionNameOf(this), "Month is not a valid value.");
	    }
	    try {
	      day = Integer.parseInt(params[2]);
	    } catch (Exception e) {
	      throw ErrorFactory.create(StringUtil2.functionNameOf(this), "Day is not a valid value.");
	    }
	    try {
	      hour = Integer.parseInt(params[3]);
	    } catch (Exception e) {
	      throw ErrorFactory.create(StringUtil2.functionNameOf(this), "Hour is not a valid value.");
	    }
	    try {
	      min = Integer.parseInt(params[4]);
	    } catch (Exception e) {
	      throw ErrorFactory.create(StringUtil2.functionNameOf(this), "Minutes is not a valid value.");
	    }

		// Parsed values go on without range checks, so a month of 13 reaches CalendarDate as is.
		CalendarDate d = new CalendarDate(year, month, day, hour, min, 0);

		// The pattern zero-pads, so hour 9 and minute 5 print as 09:05:00.
		return d.format("yyyy-MM-dd HH:mm:ss");
  }
}

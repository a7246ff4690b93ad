/*
 * Implements a DATETIME2FROMPARTS function. getInfo returns its descriptor. evaluate takes exactly
 * eight string arguments and parses each one as an int. It builds a CalendarDate from the first
 * six and formats it as "yyyy-MM-dd HH:mm:ss". The fraction is then padded or cut to the requested
 * precision and appended after a dot.
 */
package GardeZa;

/**
 * Builds a datetime string from year, month, day, hour, minute, second,
 * fraction and precision.
 */
public class DateTime2FromPartsFunction implements
    Function2 {

  public String getInfo() {
    return "<rsb:info title='DATETIME2FROMPARTS(integer_year, integer_month, integer_day, "
        + "integer_hour, integer_minute, integer_seconds, "
        + "integer_fractions, integer_precision)' "
        + "desc='Returns the datetime value for the specified year, month, and day.'>"
        + "<ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string />"
        + "<input name='year' desc='The integer expression specifying the year.' req=true/>"
        + "<input name='month' desc='The integer expression specifying the month.' req=true/>"
        + "<input name='day' desc='The integer expression specifying the day.' req=true/>"
        + "<input name='hour' desc='The integer expression specifying the hour.' req=true/>"
        + "<input name='minute' desc='The integer expression specifying the minute.' req=true/>"
        + "<input name='seconds' desc='The integer expression specifying the seconds.' req=true/>"
        + "<input name='fractions' desc='The integer expression specifying the fractions of the second.' req=true/>"
        + "<input name='precision' desc='The integer expression specifying the precision of the fraction.' req=true/>"
        + "<output desc='The datetime value for the specified date and time and with the specified precision.' xs:type='datetime'/>"
        + "</rsb:info>";
  }

  public String evaluate(String[] inputs) throws ApiException2 {
    // Any other argument count fails before parsing starts; after that, each argument has its own
    // error message naming the part that failed.
    if (inputs.length != 8)
      throw ErrorFactory.create(StringUtil.getFunctionName(this), "Eight parameters are required.", new Object[0]);

	int year;
	// Integer.parseInt rejects null, blank, decimal and out-of-int-range text; each such exception
	// becomes an ApiException2 for that part.
	try{
		year = Integer.parseInt(inputs[0]);
	}catch(Exception ex){
		throw ErrorFactory.create(StringUtil.getFunctionName(this), "Year is not a valid value.", new Object[0]);
	}
	
	int month;
	try{
		month = Integer.parseInt(inputs[1]);
	}catch(Exception ex){
		throw ErrorFactory.create(StringUtil.getFunctionName(this), "Month is not a valid value.", new Object[0]);
	}

	int day;
	try{
		day = Integer.parseInt(inputs[2]);
	}catch(Exception ex){
		throw ErrorFactory.create(StringUtil.getFunctionName(this), "Day is not a valid value.", new Object[0]);
	}

	int hour;
	try{
		hour = Integer.parseInt(inputs[3]);
	}catch(Exception ex){
		throw ErrorFactory.create(StringUtil.getFunctionName(this), "Hour is not a valid value.", new Object[0]);
	}
	
	int mins;
	try{
		mins = Integer.parseInt(inputs[4]);
	}catch(Exception ex){
		throw ErrorFactory.create(StringUtil.getFunctionName(this), "Minutes is not a valid value.", new Object[0]);
	}

	int secs;
	try{
		secs = Integer.parseInt(inputs[5]);
	}catch(Exception ex){
		throw ErrorFactory.create(StringUtil.getFunctionName(this), "Seconds is not a valid value.", new Object[0]);
	}
	
	int frac;
	try{
		frac = Integer.parseInt(inputs[6]);
	}catch(Exception ex){
		throw ErrorFactory.create(StringUtil.getFunctionName(this), "Fraction is not valid.", new Object[0]);
	}

	int precise;
	try{
		precise = Integer.parseInt(inputs[7]);
	}catch(Exception ex){
		throw ErrorFactory.create(StringUtil.getFunctionName(this), "Precision parameter is not valid.", new Object[0]);
	}
	
	// The parsed parts go to CalendarDate as they are; no range checks are made on them here.
	CalendarDate dt = new CalendarDate(year, month, day, hour, mins, secs);	
	
	String retval = dt.format("yyyy-MM-dd HH:mm:ss");
	
	// The fraction is handled as its decimal digit string, so fraction 5 with precision 3 becomes
	// "500" and the result ends in ".500".
	String sfrac = "" + frac;
	
	// If precision is longer than the digits, trailing zeros are added (fraction 12 with precision
	// 4 gives "1200"). Zero or negative precision drops the fraction. Otherwise the leading digits
	// are kept (fraction 12345 with precision 2 gives "12").
	if(precise > sfrac.length()){
		int diff = precise - sfrac.length();
		
		while(diff > 0){
			sfrac += "0";
			diff--;
		}
	}else if(precise <= 0){
		sfrac = "";
	}else{
		sfrac = sfrac.substring(0, precise);
	}
	
	// An empty fraction adds no dot, so the result stops at whole seconds.
	if(sfrac.length() > 0){
		retval += "." + sfrac;
	}
	
    return retval;
  }
}

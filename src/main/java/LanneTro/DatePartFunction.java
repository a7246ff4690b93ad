package LanneTro;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Function to return a part of a date.
 * Usage:  DatePart(year, birthday)
 */
public class DatePartFunction extends AbstractFunction
{
    private static final	int		YEAR	= 0;
    private static final	int		QUARTER	= 1;
    private static final	int		MONTH	= 2;
    private static final	int		DAY_OF_YEAR	= 3;
    private static final	int		DAY	= 4;
    private static final	int		WEEK	= 5;
    private static final	int		WEEKDAY	= 6;
    private static final	int		HOUR	= 7;
    private static final	int		MINUTE	= 8;
    private static final	int		SECOND	= 9;
    private static final	int		MILLISECOND	= 10;
    private static final	int		MICROSECOND	= 11;
    private static final	int		NANOSECOND	= 12;
    private static final	int		TIMEZONE_OFFSET	= 13;
    private static final	int		ISO_WEEK	= 14;
    
    
    /**
     * Maps every accepted part name, in lower case, to one of the codes above; several aliases
     * share a code.
     */
    private static Hashtable	partCodes = new Hashtable();

    static 
	{
		// year
		partCodes.put("year", YEAR);
		partCodes.put("yy", YEAR);
		partCodes.put("yyyy", YEAR);

		// quarter
		partCodes.put("quarter", QUARTER);
		partCodes.put("qq", QUARTER);
		partCodes.put("q", QUARTER);

		// month
		partCodes.put("month", MONTH);
		partCodes.put("mm", MONTH);
		partCodes.put("m", MONTH);

		// day of year
		partCodes.put("dayofyear", DAY_OF_YEAR);
		partCodes.put("dy", DAY_OF_YEAR);
		partCodes.put("y", DAY_OF_YEAR);

		// day
		partCodes.put("day", DAY);
		partCodes.put("dd", DAY);
		partCodes.put("d", DAY);

		// week
		partCodes.put("week", WEEK);
		partCodes.put("wk", WEEK);
		partCodes.put("ww", WEEK);

		// weekday
		partCodes.put("weekday", WEEKDAY);
		partCodes.put("dw", WEEKDAY);

		// hour
		partCodes.put("hour", HOUR);
		partCodes.put("hh", HOUR);

		// minute
		partCodes.put("minute", MINUTE);
		partCodes.put("mi", MINUTE);
		partCodes.put("n", MINUTE);

		// second
		partCodes.put("second", SECOND);
		partCodes.put("ss", SECOND);
		partCodes.put("s", SECOND);

		// millisecond
		partCodes.put("millisecond", MILLISECOND);
		partCodes.put("ms", MILLISECOND);

		// microsecond
		partCodes.put("microsecond", MICROSECOND);
		partCodes.put("mcs", MICROSECOND);

		// nanosecond
		partCodes.put("nanosecond", NANOSECOND);
		partCodes.put("ns", NANOSECOND);

		// timezone offset
		partCodes.put("tzoffset", TIMEZONE_OFFSET);
		partCodes.put("tz", TIMEZONE_OFFSET);

		// iso week
		partCodes.put("iso_week", ISO_WEEK);
		partCodes.put("isowk", ISO_WEEK);
		partCodes.put("isoww", ISO_WEEK);
    }

    public DatePartFunction()
    {
		// The last two numbers are taken here as the minimum and maximum argument counts, matching
		// the optional third datefirst argument.
		super("DATEPART", 12, 2, 3);
    }

    /**
	* Returns a part of a date value. If the date is null or empty, the result is null.
	* 
	* @param args Array of arguments to function. Contains String representing the part, the date and
	* optionally the first day of the week. The default for the week calculations is to use Sunday as
	* the start of the week.
	* @return Value obtained by returning the part of the date.
	*/
    @Override
    public Object evaluate(Object[] args) throws Exception
    {
		this.checkArgCount(args);
	
		if (args[0] == null)
			throw ErrorMessages.createError("Function", ErrorMessages.localize("The date part cannot be null."), new Object[0]);
    
		// A part that converts to empty text is rejected with the same message as a null part.
		if (sharedRegistry.toText(args[0], null).length() <= 0)
			throw ErrorMessages.createError("Function", ErrorMessages.localize("The date part cannot be null."), new Object[0]);

		// process the date
	
		String s1 = sharedRegistry.toText(args[1], null);
		// A null or empty date gives a null result instead of an error.
		if (StringUtil.isNullOrEmpty(s1))
			return null;
    
		String datePart = "";
		String partName = sharedRegistry.toText(args[0], null).toLowerCase();

		if (args.length > 2)
			datePart = sharedRegistry.toText(args[2], null);
    
    
		Context3 dt1 = sharedRegistry.toDateTime(s1, (Context3)null);
        
		// Without a third argument datefirst is 7, which makes Sunday the first day of the week.
		int datefirst = 7;
		boolean datefirstIsValid = false;
        
		try
		{
			if ((datePart != null) && (datePart.length() > 0))
				datefirst = Integer.parseInt(datePart);
        
			// A value that cannot be parsed and a value outside 1 to 7 both end in the same error.
			if ((datefirst >= 1) && (datefirst <= 7)) 
				datefirstIsValid = true;
		}
		catch (Exception ex)
		{
			datefirstIsValid = false;
		}
        
		if (!datefirstIsValid)
			throw ErrorMessages.createError("Function", ErrorMessages.localize("The datefirst parameter must be an integer from 1 to 7."), new Object[0]);
       
		// Example: datefirst 7 gives 1 (Calendar.SUNDAY), and datefirst 1 gives 2
		// (Calendar.MONDAY).
		int calendarDateFirst = ((datefirst  % 7) + 1);  // transform the SQL value to the Calendar numbering system
       
		int operator = -1;
    
		// An unknown part name leaves operator at -1, so the switch ends in the invalid-part
		// error.
		if (DatePartFunction.partCodes.containsKey(partName))
			operator = ((Integer)DatePartFunction.partCodes.get(partName)).intValue();
    
		switch (operator)
		{
			case DatePartFunction.YEAR:
			{
				return "" + dt1.getYear();
			}
			case DatePartFunction.QUARTER:
			{
				// Example: month 5 gives (4 / 3) + 1 = 2.
				return "" + (((dt1.getMonth() - 1) / 3) + 1);
			}
			case DatePartFunction.MONTH:
			{
				return "" + dt1.getMonth();
			}
			case DatePartFunction.DAY_OF_YEAR:
			{
				return "" + dt1.getDayOfYear();
			}
			case DatePartFunction.DAY:
			{
				return "" + dt1.getDay();
			}
			case DatePartFunction.WEEK:
			{
				Calendar cal = Calendar.getInstance();
                
				cal.setFirstDayOfWeek(calendarDateFirst);
				cal.setMinimalDaysInFirstWeek(1);
				cal.setTime(dt1.getDate());
                
				int week = cal.get(Calendar.WEEK_OF_YEAR);
				if ((week == 1) && (cal.get(Calendar.MONTH) == Calendar.DECEMBER))
				{
					cal.add(Calendar.DAY_OF_MONTH, -7);
					week = cal.get(Calendar.WEEK_OF_YEAR) + 1;
				}
				return "" + week;
			}
			case DatePartFunction.WEEKDAY:
			{
				// The +1 is taken here as moving a 0-based day of week onto Calendar's 1-based
				// numbering.
				int dow = dt1.getDayOfWeek() + 1;
                
				// Example: datefirst 1 (calendarDateFirst 2) with a Sunday (dow 1) gives 1 - 2 + 8
				// = 7.
				if (dow >= calendarDateFirst)
					return "" + ((dow - calendarDateFirst) + 1);
				else
					return "" + ((dow - calendarDateFirst) + 8);
			}
			case DatePartFunction.HOUR:
			{
				return "" + dt1.getHour();
			}
			case DatePartFunction.MINUTE:
			{
				return "" + dt1.getMinute();
			}
			case DatePartFunction.SECOND:
			{
				return "" + dt1.getSecond();
			}
			case DatePartFunction.MILLISECOND:
			{
				return "" + dt1.getMillisecond();
			}
			case DatePartFunction.MICROSECOND:
			{
				return dt1.format("ffffff");
			}
			case DatePartFunction.NANOSECOND:
			{
				return dt1.format("fffffff00");
			}
			case DatePartFunction.TIMEZONE_OFFSET:
			{
				throw ErrorMessages.createError("Function", ErrorMessages.localize("TZoffset is not yet supported."), new Object[0]);
			}
			// Uses a fixed Monday start and a first week of at least four days, ignoring datefirst.
			case DatePartFunction.ISO_WEEK:
			{
				Calendar cal = Calendar.getInstance();
                
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setMinimalDaysInFirstWeek(4);
				cal.setTime(dt1.getDate());
                
				return "" + cal.get(Calendar.WEEK_OF_YEAR);
			}
			default:
				throw ErrorMessages.createError("Function", ErrorMessages.localize("Invalid date-part string."), new Object[0]);
		}
    }
}

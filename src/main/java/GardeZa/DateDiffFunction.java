/*
 * Computes DATEDIFF between the second and third operands in the unit named by the first. The unit
 * name is looked up, lower-cased, in a table of full names and abbreviations. Only day, hour,
 * minute, second and millisecond give a value, each through the later operand's diff with unit
 * codes 0 to 4. The other recognised units and all unknown names raise errors. A null in either
 * date position returns null before the unit is ever read.
 */
package GardeZa;

import java.util.Hashtable;

/**
 *	The MSSQL DATEDIFF function.
 */
public class DateDiffFunction extends FunctionBase
{
	/**
	 * These codes only select a branch of the switch in evaluate. They are not the codes passed to
	 * diff.
	 */
	private static final int YEAR = 0, QUARTER = 1, MONTH = 2, DAYOFYEAR = 3, DAY = 4, WEEK = 5, WEEKDAY = 6,
							 HOUR = 7, MINUTE = 8, SECOND = 9, MILLISECOND = 10, MICROSECOND = 11, NANOSECOND = 12;

	// Valid values for the datePart parameter of the DATEDIFF function.
	private static Hashtable datePartCodes = new Hashtable();

	/**
	 * Several spellings map to one code, so 'dd', 'd' and 'day' all select DAY. 'y' selects
	 * DAYOFYEAR, not YEAR.
	 */
	static
	{
		datePartCodes.put("year", new Integer(YEAR));
		datePartCodes.put("yy", new Integer(YEAR));
		datePartCodes.put("yyyy", new Integer(YEAR));
		datePartCodes.put("quarter", new Integer(QUARTER));
		datePartCodes.put("qq", new Integer(QUARTER));
		datePartCodes.put("q", new Integer(QUARTER));
		datePartCodes.put("month", new Integer(MONTH));
		datePartCodes.put("mm", new Integer(MONTH));
		datePartCodes.put("m", new Integer(MONTH));
		datePartCodes.put("dayofyear", new Integer(DAYOFYEAR));
		datePartCodes.put("dy", new Integer(DAYOFYEAR));
		datePartCodes.put("y", new Integer(DAYOFYEAR));
		datePartCodes.put("day", new Integer(DAY));
		datePartCodes.put("dd", new Integer(DAY));
		datePartCodes.put("d", new Integer(DAY));
		datePartCodes.put("week", new Integer(WEEK));
		datePartCodes.put("wk", new Integer(WEEK));
		datePartCodes.put("ww", new Integer(WEEK));
		datePartCodes.put("weekday", new Integer(WEEKDAY));
		datePartCodes.put("dw", new Integer(WEEKDAY));
		datePartCodes.put("hour", new Integer(HOUR));
		datePartCodes.put("hh", new Integer(HOUR));
		datePartCodes.put("minute", new Integer(MINUTE));
		datePartCodes.put("mi", new Integer(MINUTE));
		datePartCodes.put("n", new Integer(MINUTE));
		datePartCodes.put("second", new Integer(SECOND));
		datePartCodes.put("ss", new Integer(SECOND));
		datePartCodes.put("s", new Integer(SECOND));
		datePartCodes.put("millisecond", new Integer(MILLISECOND));
		datePartCodes.put("ms", new Integer(MILLISECOND));
		datePartCodes.put("microsecond", new Integer(MICROSECOND));
		datePartCodes.put("mcs", new Integer(MICROSECOND));
		datePartCodes.put("nanosecond", new Integer(NANOSECOND));
		datePartCodes.put("ns", new Integer(NANOSECOND));
	}

	public DateDiffFunction()
	{
		super("DATEDIFF", -5, 3, 3);
	}
	
	@Override
	public Object evaluate(Object[] operands) throws Exception
	{
		// Check argument count.
		checkArguments(operands);
		// If either date is null, the method returns null without looking at the unit. So
		// DATEDIFF('bogus', NULL, x) yields null rather than an error.
		if ((operands[1] != null) && (operands[2] != null))
		{
			CalendarDate date1 = ValueConverter.asDate(operands[1], new CalendarDate(0L)),
					 		 date2 = ValueConverter.asDate(operands[2], new CalendarDate(0L));
			// The unit is lower-cased before lookup, so 'DD' finds the same code as 'dd'.
			String datePart = ValueConverter.asString(operands[0], "").toLowerCase();
			// -1 matches no case, so a name missing from the table reaches the default branch and
			// its invalid-date-part error.
			int datePartCode = -1;
			if (datePartCodes.containsKey(datePart))
				datePartCode = ((Integer)datePartCodes.get(datePart)).intValue();
			switch (datePartCode)
			{
				case YEAR:
					throw ErrorMessages.error("Function", ErrorMessages.get("Year is not yet supported."), new Object[0]);
				case QUARTER:
					throw ErrorMessages.error("Function", ErrorMessages.get("Quarter is not yet supported."), new Object[0]);
				case MONTH:
					throw ErrorMessages.error("Function", ErrorMessages.get("Month is not yet supported."), new Object[0]);
				case DAYOFYEAR:
					throw ErrorMessages.error("Function", ErrorMessages.get("Dayofyear is not yet supported."), new Object[0]);
				case DAY:
					// The operands are reversed in the call. DATEDIFF('day', a, b) becomes
					// b.diff(a, 0), and hour, minute, second and millisecond use codes 1 to 4 the
					// same way.
					return date2.diff(date1, 0);
				case WEEK:
					throw ErrorMessages.error("Function", ErrorMessages.get("Week is not yet supported."), new Object[0]);
				case WEEKDAY:
					throw ErrorMessages.error("Function", ErrorMessages.get("Weekday is not yet supported."), new Object[0]);
				case HOUR:
					return date2.diff(date1, 1);
				case MINUTE:
					return date2.diff(date1, 2);
				case SECOND:
					return date2.diff(date1, 3);
				case MILLISECOND:
					return date2.diff(date1, 4);
				case MICROSECOND:
					throw ErrorMessages.error("Function", ErrorMessages.get("Microsecond is not yet supported."), new Object[0]);
				case NANOSECOND:
					throw ErrorMessages.error("Function", ErrorMessages.get("Nanosecond is not yet supported."), new Object[0]);
				default:
					throw ErrorMessages.error("Function", ErrorMessages.format("Invalid date part string [{0}],", new Object[] { datePart }), new Object[0]);
			}				
		}
		return null;
	}
}

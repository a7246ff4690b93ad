package GardeZa;

import java.util.Hashtable;

/**
 * The MSSQL DATEADD function: DATEADD(part, amount, date) adds amount units of the named part to
 * the date; a null date gives null.
 */
public class DateAddFunction2 extends FunctionBase
{
	// Part names are matched in lower case; several short forms share one code, and "y" means day of
	// year, not year.
	private static Hashtable datePartCodes = new Hashtable();

	static
	{
		datePartCodes.put("year", 0);
		datePartCodes.put("yy", 0);
		datePartCodes.put("yyyy", 0);
		datePartCodes.put("quarter", 1);
		datePartCodes.put("qq", 1);
		datePartCodes.put("q", 1);
		datePartCodes.put("month", 2);
		datePartCodes.put("mm", 2);
		datePartCodes.put("m", 2);
		datePartCodes.put("dayofyear", 3);
		datePartCodes.put("dy", 3);
		datePartCodes.put("y", 3);
		datePartCodes.put("day", 4);
		datePartCodes.put("dd", 4);
		datePartCodes.put("d", 4);
		datePartCodes.put("week", 5);
		datePartCodes.put("wk", 5);
		datePartCodes.put("ww", 5);
		datePartCodes.put("weekday", 6);
		datePartCodes.put("dw", 6);
		datePartCodes.put("hour", 7);
		datePartCodes.put("hh", 7);
		datePartCodes.put("minute", 8);
		datePartCodes.put("mi", 8);
		datePartCodes.put("n", 8);
		datePartCodes.put("second", 9);
		datePartCodes.put("ss", 9);
		datePartCodes.put("s", 9);
		datePartCodes.put("millisecond", 10);
		datePartCodes.put("ms", 10);
		datePartCodes.put("microsecond", 11);
		datePartCodes.put("mcs", 11);
		datePartCodes.put("nanosecond", 12);
		datePartCodes.put("ns", 12);
	}

	public DateAddFunction2()
	{
		// Three operands: the date part, the amount and the date; the result is a timestamp (93).
		super("DATEADD", 93, 3, 3);
	}

	@Override
	public Object evaluate(Object[] operands) throws Exception
	{
		checkArguments(operands);

		if (operands[2] == null)
			return null;

		// A missing or unparsable amount counts as 0.
		long amount = ValueConverter.asLong(operands[1], 0L);
		CalendarDate date = ValueConverter.asDate(operands[2], null);
		String datePart = operands[0] == null ? "" : ValueConverter.asString(operands[0], "").toLowerCase();

		int code = -1;
		if (datePartCodes.containsKey(datePart))
			code = ((Integer) datePartCodes.get(datePart)).intValue();

		switch (code)
		{
			case 0:
				date.addYears((int) amount);
				break;
			case 1:
				// Quarters become months: 2 quarters add 6 months.
				date.addMonths((int) amount * 3);
				break;
			case 2:
				date.addMonths((int) amount);
				break;
			// Day of year, day and weekday all add plain days.
			case 3:
			case 4:
			case 6:
				date.addDays((int) amount);
				break;
			case 5:
				date.addDays(7 * (int) amount);
				break;
			case 7:
				date.addHours((int) amount);
				break;
			case 8:
				date.addMinutes((int) amount);
				break;
			case 9:
				// Seconds and milliseconds keep the full long amount.
				date.addSecondsLong(amount);
				break;
			case 10:
				date.addMillisLong(amount);
				break;
			case 11:
				throw ErrorMessages.createException("Function", ErrorMessages.get("Microsecond is not yet supported."), new Object[0]);
			case 12:
				throw ErrorMessages.createException("Function", ErrorMessages.get("Nanosecond is not yet supported."), new Object[0]);
			default:
				throw ErrorMessages.createException("Function", ErrorMessages.format("Invalid date part string [{0}],", datePart), new Object[0]);
		}

		return date;
	}
}

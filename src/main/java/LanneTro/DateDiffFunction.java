/*
 * Evaluates a three-argument date difference in which argument 0 names a unit and arguments 1 and
 * 2 are the start and end values, converted through sharedRegistry. The unit text is lowercased
 * and looked up in a static alias table that maps to the integer constants. Only day, hour,
 * minute, second and millisecond produce a result, each through endDate.differenceIn(startDate,
 * unit); every other known unit, and any unknown one, throws.
 */
package LanneTro;

import java.util.Hashtable;

public class DateDiffFunction extends AbstractFunction {

	private final static int YEAR = 0;
	private final static int QUARTER = 1;
	private final static int MONTH = 2;
	private final static int DAY_OF_YEAR = 3;
	private final static int DAY = 4;
	private final static int WEEK = 5;
	private final static int WEEKDAY = 6;
	private final static int HOUR = 7;
	private final static int MINUTE = 8;
	private final static int SECOND = 9;
	private final static int MILLISECOND = 10;
	private final static int MICROSECOND = 11;
	private final static int NANOSECOND = 12;

	/**
	 * Built once at class load and shared by all instances; every key is lowercase because the
	 * lookup lowercases its input, so "DD" and "dd" both resolve to DAY.
	 */
	private static Hashtable DATE_PARTS = new Hashtable();

	static {

		// year
		DATE_PARTS.put("year", new Integer(YEAR));
		DATE_PARTS.put("yy", new Integer(YEAR));
		DATE_PARTS.put("yyyy", new Integer(YEAR));

		// quarter
		DATE_PARTS.put("quarter", new Integer(QUARTER));
		DATE_PARTS.put("qq", new Integer(QUARTER));
		DATE_PARTS.put("q", new Integer(QUARTER));

		// month
		DATE_PARTS.put("month", new Integer(MONTH));
		DATE_PARTS.put("mm", new Integer(MONTH));
		DATE_PARTS.put("m", new Integer(MONTH));

		// day of year
		DATE_PARTS.put("dayofyear", new Integer(DAY_OF_YEAR));
		DATE_PARTS.put("dy", new Integer(DAY_OF_YEAR));
		// Here "y" selects day of year, not year; only "year", "yy" and "yyyy" map to YEAR.
		DATE_PARTS.put("y", new Integer(DAY_OF_YEAR));

		// day
		DATE_PARTS.put("day", new Integer(DAY));
		DATE_PARTS.put("dd", new Integer(DAY));
		DATE_PARTS.put("d", new Integer(DAY));

		// week
		DATE_PARTS.put("week", new Integer(WEEK));
		DATE_PARTS.put("wk", new Integer(WEEK));
		DATE_PARTS.put("ww", new Integer(WEEK));

		// weekday
		DATE_PARTS.put("weekday", new Integer(WEEKDAY));
		DATE_PARTS.put("dw", new Integer(WEEKDAY));

		// hour
		DATE_PARTS.put("hour", new Integer(HOUR));
		DATE_PARTS.put("hh", new Integer(HOUR));

		// minute
		DATE_PARTS.put("minute", new Integer(MINUTE));
		DATE_PARTS.put("mi", new Integer(MINUTE));
		DATE_PARTS.put("n", new Integer(MINUTE));

		// second
		DATE_PARTS.put("second", new Integer(SECOND));
		DATE_PARTS.put("ss", new Integer(SECOND));
		DATE_PARTS.put("s", new Integer(SECOND));

		// millisecond
		DATE_PARTS.put("millisecond", new Integer(MILLISECOND));
		DATE_PARTS.put("ms", new Integer(MILLISECOND));

		// microsecond
		DATE_PARTS.put("microsecond", new Integer(MICROSECOND));
		DATE_PARTS.put("mcs", new Integer(MICROSECOND));

		// nanosecond
		DATE_PARTS.put("nanosecond", new Integer(NANOSECOND));
		DATE_PARTS.put("ns", new Integer(NANOSECOND));
	}

	public DateDiffFunction() {
		super("DATEDIFF", -5, 3, 3);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {

		// Runs before args is indexed, so the indexes 0 to 2 below depend on it passing.
		checkArgCount(args);

		// The null check comes before the unit is read, so a null date returns null even when the
		// unit string is invalid.
		if (args[1] == null || args[2] == null) return(null);

		Context3 startDate = sharedRegistry.toDateTime(args[1], new Context3(0L));
		Context3 endDate = sharedRegistry.toDateTime(args[2], new Context3(0L));

		// An empty or unrecognised unit leaves datePartCode at -1, which matches no case and
		// reaches the default error.
		String datePart = sharedRegistry.toText(args[0], "").toLowerCase();

		int datePartCode = -1;
		if (DATE_PARTS.containsKey(datePart)) {
			datePartCode = ((Integer) DATE_PARTS.get(datePart)).intValue();
		}

		// the second argument of differenceIn selects the unit: 0 day, 1 hour, 2 minute, 3 second, 4 millisecond
		switch (datePartCode) {

			// These case labels are the literal values of the YEAR to NANOSECOND constants, so
			// renumbering a constant without changing its label sends that unit to the wrong
			// branch.
			case 0:

				throw ErrorMessages.createError("Function", ErrorMessages.message("Year is not yet supported."), new Object[0]);

			case 1:

				throw ErrorMessages.createError("Function", ErrorMessages.message("Quarter is not yet supported."), new Object[0]);

			case 2:

				throw ErrorMessages.createError("Function", ErrorMessages.message("Month is not yet supported."), new Object[0]);

			case 3:

				throw ErrorMessages.createError("Function", ErrorMessages.message("Dayofyear is not yet supported."), new Object[0]);

			case 4:

				// The receiver is endDate and the argument is startDate, so every supported branch
				// measures end relative to start.
				return(endDate.differenceIn(startDate, 0));

			case 5:

				throw ErrorMessages.createError("Function", ErrorMessages.message("Week is not yet supported."), new Object[0]);

			case 6:

				throw ErrorMessages.createError("Function", ErrorMessages.message("Weekday is not yet supported."), new Object[0]);

			case 7:

				return(endDate.differenceIn(startDate, 1));

			case 8:

				return(endDate.differenceIn(startDate, 2));

			case 9:

				return(endDate.differenceIn(startDate, 3));

			case 10:

				return(endDate.differenceIn(startDate, 4));

			case 11:

				throw ErrorMessages.createError("Function", ErrorMessages.message("Microsecond is not yet supported."), new Object[0]);

			case 12:

				throw ErrorMessages.createError("Function", ErrorMessages.message("Nanosecond is not yet supported."), new Object[0]);

			default:

				// The message shows the lowercased unit, not the text exactly as the caller passed
				// it.
				throw ErrorMessages.createError("Function", ErrorMessages.format("Invalid date part string [{0}]," , new Object[]
						{
								datePart
						}), new Object[0]);
		}
	}
}

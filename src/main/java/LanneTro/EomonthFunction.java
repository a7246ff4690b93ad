/*
 * Returns, as a Context3, the last day of the month that lies a given number of months from a
 * start date. Both arguments are turned into strings through sharedRegistry and then into a date
 * and an int, and each failure is reported as a function error.
 */
package LanneTro;

public class EomonthFunction extends AbstractFunction
{
	public EomonthFunction()
	{
		super("EOMONTH", 91, 1, 2);
	}

	@Override
	public Object evaluate(Object[] objects) throws Exception
	{
		checkArgCount(objects);

		if (objects[0] == null)
		{
			throw ErrorMessages.createError("Function", ErrorMessages.translate("The parameter is not a valid value."));
		}

		String sStartDate = sharedRegistry.asString(objects[0], (String)null);
		String sMonth = "";

		if (objects.length > 1)
		{
			sMonth = sharedRegistry.asString(objects[1], (String)null);
		}

		// With no second argument, or an empty one, the offset stays 0 and the result is the end
		// of the start date's own month.
		int iMonth = 0;

		if (sStartDate == null || sStartDate.length() <= 0)
		{
			throw ErrorMessages.createError("Function", ErrorMessages.translate("The value for start_date is not a valid date."));
		}

		Context3 dtStartDate = null;

		try
		{
			dtStartDate = sharedRegistry.toDateTime(sStartDate, new Context3(0L));
		}
		catch (Exception e)
		{
			throw ErrorMessages.createError("Function", ErrorMessages.translate("The value for start_date is not a valid date."));
		}

		if (sMonth != null && sMonth.length() > 0)
		{
			try
			{
				iMonth = sharedRegistry.toInt(sMonth, 0);
			}
			catch (Exception e)
			{
				throw ErrorMessages.createError("Function", ErrorMessages.translate("The value for month_to_add must be an integer."));
			}
		}

		// Move to the month after the target month, then step back one day from its first day.
		dtStartDate.addMonths(iMonth + 1);

		// From a mid-January start in a leap year with offset 1, addMonths(2) lands in March, and
		// day 1 of March minus one day is 29 February.
		Context3 dtLastDay = new Context3(dtStartDate.getYear(), dtStartDate.getMonth(), 1);
		dtLastDay.addDays(-1);

		return dtLastDay;
	}
}

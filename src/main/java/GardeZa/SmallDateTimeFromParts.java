package GardeZa;

/**
 * SMALLDATETIMEFROMPARTS(year, month, day, hour, minutes): exactly five arguments; seconds are
 * always 0.
 */
public class SmallDateTimeFromParts extends FunctionBase
{
	public SmallDateTimeFromParts()
	{
		super("SMALLDATETIMEFROMPARTS", 93, 5, 5);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception
	{
		checkArguments(args);

		int year, month, day, hour, minutes;

		// Each part is converted separately so the error names the argument that failed.
		try { year = Convert.toInt(args[0], 0); } 
		catch (Exception ex) { throw ErrorMessages.createException("Function", ErrorMessages.localize("Year is not a valid value."), new Object[0]); }

		try { month = Convert.toInt(args[1], 0); } 
		catch (Exception ex) { throw ErrorMessages.createException("Function", ErrorMessages.localize("Month is not a valid value."), new Object[0]); }

		try { day = Convert.toInt(args[2], 0); } 
		catch (Exception ex) { throw ErrorMessages.createException("Function", ErrorMessages.localize("Day is not a valid value."), new Object[0]); }

		try { hour = Convert.toInt(args[3], 0); } 
		catch (Exception ex) { throw ErrorMessages.createException("Function", ErrorMessages.localize("Hour is not a valid value."), new Object[0]); }

		try { minutes = Convert.toInt(args[4], 0); } 
		catch (Exception ex) { throw ErrorMessages.createException("Function", ErrorMessages.localize("Minutes is not a valid value."), new Object[0]); }

		return new DateValue2(year, month, day, hour, minutes, 0);
	}
}

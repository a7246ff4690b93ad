package GardeZa;

/**
 * Returns the day component of a date.
 */
public class DayFunction extends FunctionBase
{
	public DayFunction()
	{
		// Takes exactly one argument; the meaning of -5 is defined by FunctionBase.
		super("DAY", -5, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception
	{
		checkArgs(args);
		
		// The argument is converted to a date value first, so any input Convert can turn into a
		// date is accepted.
		return Convert.convert(args[0], 
			new DateValue2()).getDay();
	}
}

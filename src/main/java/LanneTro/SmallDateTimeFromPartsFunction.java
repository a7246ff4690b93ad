/*
 * Implements SMALLDATETIMEFROMPARTS. describe returns the tag's info markup. evaluate requires
 * exactly five arguments and parses each as an int in year, month, day, hour, minute order. It
 * then builds a Context3 with zero seconds and returns it as formatted text.
 */
package LanneTro;

/**
 * &lt;rsb:smalldatetimefromparts&gt; tag. Returns the datetime value for the specified date and time.<br/>
 * <br/>
 * Syntax:<br/>
 * SMALLDATETIMEFROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute).<br/>
 * <br/>
 * Returns:<br/>
 * Datetime value for the specified date and time.<br/>
 */
public class SmallDateTimeFromPartsFunction extends FunctionBase implements FunctionDescriptor
{

	/**
	 * Get the function description.
	 */
	@Override
	public String describe()
	{
		return "<rsb:info title='SMALLDATETIMEFROMPARTS(integer_year, integer_month, integer_day, integer_hour, integer_minute)' desc='Returns the datetime value for the specified date and time.'>"
				+ "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
				"<input name='year' desc='The integer expression specifying the year.' req='true'/>" +
				"<input name='month' desc='The integer expression specifying the month.' req='true'/>" +
				"<input name='day' desc='The integer expression specifying the day.' req='true'/>" +
				"<input name='hour' desc='The integer expression specifying the hour.' req='true'/>" +
				"<input name='minute' desc='The integer expression specifying the minute.' req='true'/>" +
				"<output desc='The datetime value for the specified date and time.' xs:type='datetime'/>" +
				"</rsb:info>";
	}

	/**
	 * Execute the function evaluation.
	 */
	@Override
	public String evaluate(String[] parms) throws FunctionException
	{
		// Check args.
		if (parms.length != 5)
		{
			// The argument count is checked first, so six numeric arguments fail here before any
			// parsing.
			throw ErrorFactory2.create(StringUtil.nameOf(this), "You must set five parameters.", new Object[0]);
		}

		int y;
		try
		{
			// Integer.parseInt rejects decimals and surrounding spaces, so "2.0" or " 5" fails
			// with the year-specific message, and the original exception is discarded.
			y = Integer.parseInt(parms[0]);
		}
		catch (Exception e)
		{
			throw ErrorFactory2.create(StringUtil.nameOf(this), "Year is not a valid value.", new Object[0]);
		}

		int month;
		try
		{
			month = Integer.parseInt(parms[1]);
		}
		catch (Exception e)
		{
			throw ErrorFactory2.create(StringUtil.nameOf(this), "Month is not a valid value.", new Object[0]);
		}

		int day;
		try
		{
			day = Integer.parseInt(parms[2]);
		}
		catch (Exception e)
		{
			throw ErrorFactory2.create(StringUtil.nameOf(this), "Day is not a valid value.", new Object[0]);
		}

		int hh;
		try
		{
			hh = Integer.parseInt(parms[3]);
		}
		catch (Exception e)
		{
			throw ErrorFactory2.create(StringUtil.nameOf(this), "Hour is not a valid value.", new Object[0]);
		}

		int mm;
		try
		{
			mm = Integer.parseInt(parms[4]);
		}
		catch (Exception e)
		{
			throw ErrorFactory2.create(StringUtil.nameOf(this), "Minutes is not a valid value.", new Object[0]);
		}

		// No range checks are made here; the parsed values go to Context3 as they are, with
		// seconds fixed at 0.
		Context3 d = new Context3(y, month, day, hh, mm, 0);

		// The pattern separates date and time with a space rather than a T.
		return d.format("yyyy-MM-dd HH:mm:ss");
	}
}

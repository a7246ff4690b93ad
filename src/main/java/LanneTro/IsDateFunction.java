package LanneTro;

/**
 * A system function that tests whether a string is a date.
 */
public class IsDateFunction extends FunctionBase implements FunctionDescriptor
{
	/**
	 * Describes the function.
	 *
	 * @return One or more XML element strings describing the functions.
	 */
	@Override
	public String describe()
	{
		return "<rsb:info title='ISDATE(date, [date_format])' " +
				 "desc='Returns 1 if the value is a valid date, time, or datetime value; otherwise, 0.'>" +
				 "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
				 "<input name='date' desc='The datetime string.' req='true'/>" +
				 "<input name='date_format' desc='The optional datetime format.' />" +
				 "<output desc='Returns 1 if the value is a valid date. Otherwise, 0.' xs:type='int'/>" +
				 "</rsb:info>";
	}

	/**
	 * Evaluates the function and returns the result.
	 *
	 * @param params the parameters for the function.
	 * @return the result of the function
	 */
	@Override
	public String evaluate(String params[]) throws FunctionException
	{
		// One or two parameters are accepted; an empty or null value gives "0" and never throws.
		if (params.length < 1)
			throw ErrorFactory2.create(StringUtil.nameOf(this), "At least one parameter is required.", new Object[0]);

		if (params.length > 2)
			throw ErrorFactory2.create(StringUtil.nameOf(this), "You must set two parameters.", new Object[0]);

		String value = params[0];
		String format = "";

		if (params.length > 1)
			format = params[1];

		if (value == null || value.length() <= 0)
			return "0";

		String formatted = "0";

		try
		{
			// An empty or null format falls back to the default parse; any parse exception of any
			// kind yields "0".
			if (format != null && format.length() > 0)
				Context3.parse(value, format);
			else
				Context3.parse(value);

			formatted = "1";
		}
		catch (Exception x)
		{
			formatted = "0";
		}

		return formatted;
	}
}

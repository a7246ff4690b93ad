/*
 * Implements CURRENT_DATE. describe returns info markup that lists the accepted format specifiers,
 * and evaluate formats Context3.now() with at most one specifier argument.
 */
package LanneTro;

public class CurrentDateFunction extends FunctionBase implements FunctionDescriptor
{
	public CurrentDateFunction()
	{
	}

	@Override
	public String describe() {
		return "<rsb:info title='CURRENT_DATE()' desc='Returns the current datetime value.'>" +
			"<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
			"<input name='outputformat' desc='The format specifier. Valid specifiers: d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.' />" +
			"<output desc='Returns the current system time stamp.' xs:type='datetime'/>" +
			"</rsb:info>";
	}

	@Override
	public String evaluate(String[] args)
		throws FunctionException {
		// More than one argument is rejected; a null or empty argument list falls back to the "G" format.
		if(args != null && args.length > 1)
			throw ErrorFactory2.create("current_date", "You must set one parameter.", new Object[0]);

		// The specifier goes straight to the result of Context3.now(); a call with "MM/dd/yy"
		// passes that string through unchanged.
		return Context3.now().format((args != null && args.length > 0 ? args[0] : "G"));
	}
}

package GardeZa;

public class CurrentDateFunction implements Formatter2 {

	@Override
	public String getInfo() {
		return "<rsb:info title='CURRENT_DATE()' desc='Returns the current datetime value.'><ns prefix=SqlDate         name=http://www.formatters.example/formatters/string /><input name='outputformat' desc='The format specifier. Valid specifiers: d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.' /><output desc='Returns the current system time stamp.' xs:type='datetime'/></rsb:info>";
	}
	
	@Override
	public String evaluate(String[] info) throws ApiException2 {
		// A null array is allowed and, like an empty
		// array, uses the "G" format.
		if (info != null && info.length > 1) {
			// Two or more arguments are rejected; zero or one is accepted.
			throw ErrorFactory.create("current_date", "You must set one parameter.");
		}
		
		// A single argument is the format, e.g. {"MM/dd/yy"}; with none, "G" is used.
		return DateValue2.now().format(info != null && info.length > 0 ? info[0] : "G");
	}

}

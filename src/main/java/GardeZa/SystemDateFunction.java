package GardeZa;

/**
 * Formatter function that returns the current system file time as a date and
 * time.
 */
public class SystemDateFunction extends SingleValueFormatter implements Function2 {

	@Override
	public String getInfo() {
		// The title takes the lowercased class name, so renaming the class changes the function
		// name shown.
		return
				"<rsb:info title='[rss:attr | " + StringUtil.getClassName(this).toLowerCase() + "()]' desc='Returns the date and time for the current system file time.'>" +
						"<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
						"<output desc='Current system file time expressed as a date and time.'/>" +
						"</rsb:info>";
	}

	/**
	 * Returns the current system file time as a date and time.
	 * @param text the column name or blank
	 * @param formatArgs empty
	 * @return type string
	 */
	@Override
	public String format(String text, String[] formatArgs) throws ApiException2 {
		// The value is the current time; both arguments are ignored.
		return CalendarDate.now().format("file");
	}

}

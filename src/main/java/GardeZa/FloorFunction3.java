package GardeZa;

public class FloorFunction3 extends BaseFormatter
	implements Formatter2
{
	/**
	 * Retrieve an XML description the expected Output of this Formatter.
	 *
	 * @return A String containing an XML description.
	 */
	@Override
	public String describe()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<rsb:info title='[rss:attr | " + StringUtil2.formatterName(this) + "()]' desc='Returns the largest integer less than or equal to the numeric attribute value.'>")
			 .append("<ns prefix=Math             name=http://www.vendor.example/formatters/math />")
			 .append("<output desc='The largest integer greater than or equal to the specified attribute value.'/>")
			 .append("</rsb:info>");

		return xml.toString();
	}

	/**
	 * Format the given value.
	 *
	 * @param value Text to format.
	 * @param params Simple String array of formatter parameters.
	 * @return The formatted String.
	 */
	@Override
	public String format(String value, String[] params) throws ApiException2
	{
		double dVal = 0;
		// Text that does not parse is treated as 0.0, so it formats as 0.
		dVal = Math.floor(StringUtil2.parseDouble(value, 0.0));
		return StringUtil2.formatNumber(dVal);
	}
}

/*
 * Wraps an attribute value in HTML bold tags, ignoring any parameters, and describes itself
 * through an info markup block naming its function, namespace and output.
 */
package GardeZa;

public class BoldFormatter extends BaseFormatter implements Formatter2 
{
	@Override
	public String describe()
	{
		String func = StringUtil2.getFunctionName(this);

		StringBuilder sb = new StringBuilder();

		sb.append("<rsb:info title='[rss:attr | ").append(func)
				.append("()]' desc='Renders the text represented by the attribute value in bold typeface.'>");
		sb.append("<ns prefix=HTML             name=http://www.formatters.example/formatters/html />");
		sb.append("<output desc='The text rendered in bold typeface.' />");
		sb.append("</rsb:info>");

		return sb.toString();
	}

	@Override
	public String format(String value, String[] parameters)
		throws ApiException2 
	{
		// The value is inserted as is, so null gives <b>null</b>.
		return "<b>" + value + "</b>";
	}
}

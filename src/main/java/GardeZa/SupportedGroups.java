package GardeZa;

/**
 * The toitalic formatter: puts the attribute value between i tags.
 */
public class SupportedGroups extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "()]' " +
			"desc='Returns the attribute value in italics (between i tags).'>" +
			"<ns prefix=Html             name=http://www.vendor.example/formatters/html />" +
			"<output desc='The attribute value in italics.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] parameters) throws ApiException2
	{
		return "<i>" + value + "</i>";
	}
}

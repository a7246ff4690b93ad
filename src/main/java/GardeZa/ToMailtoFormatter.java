package GardeZa;

/**
 * Creates a mail-to link to the email address given by the first parameter; the attribute value is
 * the text of the link.
 */
public class ToMailtoFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "(email[, subject])]' " +
			"desc='Creates a mail-to link to the email address specified by the parameter. The text represented by the attribute value is displayed as a hyperlink.'>" +
			  "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
			  "<input name='email' desc='The email address of the recipient.' required='true' />" +
			  "<input name='subject' desc='The optional default subject to use for the email.' />" +
			  "<output desc='The text represented by the attribute value displayed as a hyperlink.' />" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 1)
			throw new ApiException2(StringUtil.getClassName(this), "You must set at least one parameter.");
		if (args.length > 1)
			return "<a href=\"mailto:" + StringUtil.xmlEncode(args[0], true) + "?subject=" + StringUtil.xmlEncode(args[1], true) + "\">" + StringUtil.xmlEncode(value, true) + "</a>";
		return "<a href=\"mailto:" + StringUtil.xmlEncode(args[0], true) + "\">" + StringUtil.xmlEncode(value, true) + "</a>";
	}
}

package GardeZa;

/**
 * The ischild formatter: tells whether the path in the attribute value lies under the parent path
 * given as the first parameter.
 */
public class IsChildFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | ischild(parentpath[, truevalue][, falsevalue])]' desc='Returns the second parameter when the path in the attribute value lies under the parent path, and the third otherwise.'>" +
			"<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			"<input name='parentpath' desc='The parent path.' required='true'/>" +
			"<input name='truevalue'  desc='The value returned when the test holds.' default='true'/>" +
			"<input name='falsevalue' desc='The value returned otherwise.' default='false'/>" +
			"<output desc='truevalue or falsevalue.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 1)
			throw new ApiException2(StringUtil.getClassName(this), "You must set at least one parameter.");
		String ifTrue = args.length > 1 ? args[1] : "true";
		String ifFalse = args.length > 2 ? args[2] : "false";
		String parent = args[0].replace('\\', '/');
		String child = value.replace('\\', '/');
		if (!parent.endsWith("/"))
			parent = parent + "/";
		if (child.length() > parent.length() && child.regionMatches(true, 0, parent, 0, parent.length()))
			return ifTrue;
		return ifFalse;
	}
}

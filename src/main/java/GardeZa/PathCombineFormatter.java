package GardeZa;

/**
 * The pathcombine formatter: joins the attribute value (a path) and the parameter paths.
 */
public class PathCombineFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "(path[, path2...])]' " +
			"desc='Combines the path in the attribute value with the paths given as parameters.'>" +
			"<ns prefix=Path             name=http://www.vendor.example/formatters/path />" +
			"<input name='path' desc='The path to append to the attribute value.' required='true'/>" +
			"<output desc='The combined path.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args == null || args.length < 1)
			throw new ApiException2(StringUtil.nameOf(this), "You must set at least one parameter.");
		String path = value;
		for (int i = 0; i < args.length; i++)
			path = StringUtil.combinePath(path, args[i]);
		return path;
	}
}

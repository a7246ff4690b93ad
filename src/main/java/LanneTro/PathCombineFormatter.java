package LanneTro;

/**
 * The pathcombine formatter: joins the attribute value (a path) and the parameter paths.
 */
public class PathCombineFormatter extends FormatterBase implements Function4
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
	public String format(String value, String[] args) throws FunctionException
	{
		if (args == null || args.length < 1)
			throw new FunctionException(StringUtil.nameOf(this), "You must set at least one parameter.");
		String path = value;
		for (int i = 0; i < args.length; i++)
			path = StringUtil.combinePath(path, args[i]);
		return path;
	}
}

/*
 * Formatter that maps a path to one of two strings, depending on whether the file exists;
 * arguments can replace either string.
 */
package GardeZa;

public class FileExistsFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='[rss:attr | fileexists([ifexist][, ifnotexist])]' desc='Returns true (or ifexist) if the file exists, false (or ifnotexist) otherwise.'>"
			+ "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />"
			+ "<input name='ifexist' desc='The optional value returned if the file exists.' default= 'true' />"
			+ "<input name='ifnotexist' desc='The optional value returned if the file does not exist.' default= 'false' />"
			+ "<output desc='The string true/false or ifexist/ifnotexist as described.'/>"
			+ "</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		// The first argument replaces "true" and the second replaces "false"; a null or short args
		// array keeps the defaults, so fileexists(yes) on a missing file still gives false.
		String ifexist = args != null && args.length > 0 ? args[0] : "true";
		String ifnexist = args != null && args.length > 1 ? args[1] : "false";
			
		// An empty path returns the not-exists value without asking the file system.
		if(StringUtil.isEmpty(value))
			return ifnexist;

		return (StringUtil.fileExists(value) ? ifexist : ifnexist);
	}
}

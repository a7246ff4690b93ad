package GardeZa;

public class DirExistsFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | direxists([ifexist][, ifnotexist])]' " +
			"desc='Returns true (or ifexist) if the directory exists, false (or ifnotexist) otherwise.'>" +
			  "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
			  "<input name='ifexist' desc='The optional value returned if the directory exists.' default= 'true' />" +
			  "<input name='ifnotexist' desc='The optional value returned if the directory does not exist.' default= 'false' />" +
			  "<output desc='The string true/false or ifexist/ifnotexist as described.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		String ifExist = (args != null && args.length > 0) ? args[0] : "true";
		String ifNotExist = (args != null && args.length > 1) ? args[1] : "false";
		// A path that names a regular file gives ifnotexist.
		if (!StringUtil.isNullOrEmpty(value) && StringUtil.directoryExists(value))
			return ifExist;
		return ifNotExist;
	}
}

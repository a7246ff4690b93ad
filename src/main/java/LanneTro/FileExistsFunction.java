package LanneTro;

public class FileExistsFunction 
extends FormatterBase
implements Function4
{
	/**
	 * Creates the describe string describing the function
	 * 
	 */
	@Override
	public String describe()
	{
		String retVal = "<rsb:info title='[rss:attr | fileexists([ifexist][, ifnotexist])]' "
			+ "desc='Returns true (or ifexist) if the file exists, false (or ifnotexist) otherwise.'>"
			+ "<ns prefix='Path' "
			+ "          name='http://www.vendor.example/formatters/path' />"
			+ "<input"
			+ " name='ifexist'"
			+ " desc='The optional value returned if the file exists.'"
			+ " default= 'true' />"
			+ "<input"
			+ " name='ifnotexist'"
			+ " desc='The optional value returned if the file does not exist.'"
			+ " default= 'false' />"
			+ "<output"
			+ " desc='The string true/false or ifexist/ifnotexist as described.'/>"
			+ "</rsb:info>";
		return retVal;
	}
	
	/**
	 * Performs the function
	 * 
	 * @param value The source string to process
	 * @param args The arguments passed in to the function, may be empty
	 */
	@Override
	public String format(String value, String[] args)
	throws FunctionException
	{
		// Missing arguments fall back to the strings "true" and "false"; extra arguments are
		// ignored.
		String ifexist = (args != null && args.length > 0) ? args[0] : "true";
		String ifnotexist = (args != null && args.length > 1) ? args[1] : "false";

		// An empty path never counts as existing, so the file check is skipped for it.
		if(!FunctionUtil.isEmpty(value) && FunctionUtil.fileExists(value))
			return ifexist;
		else
			return ifnotexist;

	}
}

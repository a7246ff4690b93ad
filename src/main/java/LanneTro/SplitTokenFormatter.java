/*
 * Splits the attribute value on a delimiter and returns one token by a 1-based index. A negative
 * index counts from the end.
 */
package LanneTro;

public class SplitTokenFormatter extends AttributeFormatter implements FunctionDescriptor
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | "+ StringUtil.nameOf(this) +"(delimiter, integer_index)]' desc='Splits the string represented by the attribute value into tokens delimited by the first parameter and returns the token at the index specified by the second parameter; counts from the left.'>" +
				"<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
				"<input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true' />" +
				"<input name='index' desc='The index of the token requested where the first token is at index 1.' required='true' />" +
				"<output desc='The requested token.'/>" +
		"</rsb:info>";
	}
	
	@Override
	public String format(String currentValue, String[] arguments) throws FunctionException
	{
		// Fewer than two arguments is an error, and any extra arguments are ignored.
		if (arguments.length < 2) throw new FunctionException(StringUtil.nameOf(this), "You must set two parameters.");

		int indexToUse = StringUtil.parseInt(arguments[1], 1);
		
		if (indexToUse == 0 || StringUtil.isNullOrEmpty(currentValue))
		{
			return "";
		}
		
		// A null or empty delimiter argument means a single space.
		String delimiterToUse = " ";
		
		if (!StringUtil.isNullOrEmpty(arguments[0]))
		{
			delimiterToUse = arguments[0];
		}
		
		String[] tokens = StringUtil.split(currentValue, false, delimiterToUse);
		
		int tokenCount = tokens.length;
		int indexOffset = 0;
		
		// For tokens a,b,c: index 2 gives b, -1 gives c, -3 gives a, and 4 or -4 give an empty
		// string.
		if (indexToUse >= 1 && indexToUse <= tokenCount)
		{
			indexOffset = indexToUse - 1;
		}
		else if (indexToUse < 0 && (tokenCount + indexToUse) >= 0)
		{
			indexOffset = tokenCount + indexToUse;
		}
		else
		{
			return "";
		}

		return tokens[indexOffset];
	}
}

/*
 * Formatter that puts its first argument in place of an empty attribute value and returns any
 * other value unchanged.
 */
package LanneTro;

/**
 * This function replaces the input value if it is empty.
 */
public class EmptyValueFunction extends AttributeFormatter implements FunctionDescriptor
{
	
	public EmptyValueFunction()
	{
		super();
	}

	@Override
	public String describe()
	{
		return "<rsb:info title=\'[rss:attr | empty(value)]\' desc=\'Returns the specified value if the attribute value is empty, otherwise the original attribute value.\'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name=\'value\'      desc=\'The value that will be used if the attribute is empty.\' required=\'true\' /><output desc=\'The result of the empty comparison.\'/></rsb:info>";

	}

	@Override
	public String format(String input, String[] args)throws FunctionException
	{
			String result = input;
			// At least one argument is required; extra arguments are ignored.
			if (args.length < 1) 
				throw new FunctionException(FunctionUtil.nameOf(this),"You must set one parameter.");
			
			// Only a zero-length input is replaced: input "" with args {"n/a"} gives "n/a", while
			// " " comes back unchanged.
			if (input.length() <= 0) 
				result = args[0]; //use the option
			
			return result;
	}
}

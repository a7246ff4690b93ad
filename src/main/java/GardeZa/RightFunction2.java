/*
 * A RIGHT string formatter that returns the last N characters of its first argument, where the
 * second argument gives N.
 */
package GardeZa;

public class RightFunction2 implements Formatter2
{	
	@Override
	public String getDescription()
	{
		return ("<rsb:info title='RIGHT ( character_expression , integer_expression )' desc='Returns the right part of the string with th"+
				"e specified number of characters.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input n"+
				"ame='character_expression' desc='The character expression.' required='true' /><input name='integer_expression' desc"+
				"='The positive integer that specifies how many characters of the character expression will be returned.' required='"+
				"true' /><output desc='The substring.'/></rsb:info>");
	}

	@Override
	public String evaluate(String[] arguments) throws ApiException2
	{
		if (arguments.length != 2)
			throw ErrorFactory.create("right", "You must set two parameters.");
		if (arguments[0] == null)
			return null;
		String temp = arguments[0];
		// A count that fails to parse stays at -1, so non-numeric input is rejected by the
		// negative check below.
		int numerChars = -1;
		try
		{
			numerChars = Integer.parseInt(arguments[1]);
		}
		catch(Exception ex) {}
		if (numerChars < 0)
		{
			throw ErrorFactory.create("right", "You must provide a positive number for the characters to count.");
		}
		// Counts above the length are clamped: "abc" with 5 starts at max(0, -2) = 0 and returns
		// "abc"; with 2 it starts at 1 and returns "bc".
		return temp.substring(Math.max(0, temp.length() - numerChars), temp.length());
	}

}

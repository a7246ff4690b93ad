/*
 * Implements the LEFT string formatter. getDescription returns its markup description, and
 * evaluate returns the leading characters of the first argument.
 */
package GardeZa;

public class LeftFunction implements Formatter2
{
	public LeftFunction()
	{
	}

	@Override
	public String getDescription()
	{
		return "<rsb:info title='LEFT ( character_expression , integer_expression )' " +
				"desc='Returns the specified number of characters counting from the left of " +
				"the specified string.'>" +
				"<ns prefix=SqlString " +
				"        name=http://www.vendor.example/formatters/string />" +
				"<input name='character_expression' desc='The character expression.' required='true' />" +
				"<input name='integer_expression' desc='The positive integer that specifies how many characters " +
				"will be returned counting from the left of character_expression.' required='true' />" +
				"<output desc='The substring.'/></rsb:info>";
	}

	@Override
	public String evaluate( String[] parameters ) throws ApiException2
	{
		if ( parameters.length != 2 )
		{
			throw ErrorFactory.create( "left", 
					"Two parameters are required.", new Object[0] );
		}

		// A null string yields null before the count is checked.
		if ( parameters[0] == null )
		{
			return null;
		}

		String text = parameters[0];
		// The count starts at -1, so an unparsable second argument such as "abc" or null raises
		// the same error as a negative count.
		int count = -1;

		try
		{
			count = Integer.parseInt( parameters[1] );
		}
		catch ( Exception ex )
		{
		}
		
		if ( count < 0 )
		{
			throw ErrorFactory.create( "left", "The count value requires a positive number.", new Object[0] );
		}

		// A count past the end is clamped: ("hello", "3") gives "hel", ("hi", "5") gives "hi", and
		// a count of 0 gives an empty string.
		return text.substring( 0, Math.min( text.length(), count ) );
	}
}

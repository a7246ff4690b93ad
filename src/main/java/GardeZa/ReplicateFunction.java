/*
 * Implements a two-argument string function that repeats its first argument as many times as its
 * second argument says, and describes its inputs through an info markup string. evaluate checks
 * the argument count first, then a null string, and only then parses the count.
 */
package GardeZa;

public class ReplicateFunction implements Formatter2 
{
	@Override
	public String getInfo() 
	{
		return  
			"<rsb:info " +
			"title='REPLICATE ( string_expression ,integer_expression ) ' " +
			"desc='Repeats the string value the specified number of times.'>" +
			"<ns prefix=SqlString         name=http://www.feedhub.example/formatters/string />" +
			"<input name='string_expression' desc='The string to replicate.' req='true' />" +
			"<input name='integer_expression' desc='The repeat count.' req='true' />" + 
			"<output desc='The replicated string.'/>" + 
			"</rsb:info>";
	
	}

    @Override
    public String evaluate(String[] args) throws ApiException2
    {
       if (args.length != 2) throw ErrorFactory.create(StringUtil.nameOf(this),
            "You must set two parameters.");
        
        // A null string returns an empty result before the count is parsed, so a bad count is not
        // reported in this case.
        if (args[0] == null) return "";
        
        int repeatCount = 0;
        
        try
        {
            // Any parse failure, including a null or non-numeric count, becomes the error below.
            repeatCount = Integer.parseInt(args[1]);
        }
        catch (Exception e)
        {
            throw ErrorFactory.create("replicate", "You must provide a positive number for the repeat count.");
        }
        
        // A zero or negative count returns null, not an empty string.
        if (repeatCount < 1) return null;        
        StringBuffer sb = new StringBuffer();
        String valueS = args[0];

        // The loop counts the parsed value down to zero. For example, "ab" with count 3 appends
        // three times to give "ababab".
        for (; repeatCount > 0; repeatCount--)
        {
            sb.append(valueS);
        }
        
        return sb.toString();
    }
}

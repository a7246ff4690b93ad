/*
 * A formatter that counts the non-overlapping occurrences of its first parameter in the input
 * string and returns that count as text.
 */
package GardeZa;

public class CountSubstringFormatter extends BaseFormatter 
	implements Function2
{
	@Override
	public String getDescription()
	{
		return 
			"<rsb:info title='[rss:attr | count(substring)]"
			+ "' desc='Returns the number of occurrences in the attribute value of a substring specified by the first parameter.'>"
			+ "<ns prefix=String"+
			"         name=http://www.vendor.example/formatters/string />"
			+ "<input name='substring' desc='The substring to search for in the attribute value.' required='true' />"
			+ "<output desc='The number of occurrences of the substring.'/>"
			+ "</rsb:info>";
	}
	
	@Override
	public String format(String s, String[] parameters)
		throws ApiException2
	{
		// Only the first parameter is used, and any extra ones are ignored.
		if (parameters.length < 1)
			throw new ApiException2(StringUtil.nameOf(this), "You must set at least one parameter.");
		
		
		String substring = parameters[0];
		int count = 0;
		int idx = 0;
		// After each hit the search resumes past the match. So "aa" in "aaaa" counts 2, not 3. An
		// empty substring never enters the loop and gives 0.
		while (!StringUtil.isEmpty(substring)
			&& (idx = s.indexOf(substring, idx)) != -1)
		{
			idx += substring.length();
			count++;
		}
		
		return StringUtil.toText(count);
	}
}

/*
 * String formatter that deletes a run of characters from the attribute value, starting at an index
 * and covering an optional count. describe documents the parameters, and format clamps the index
 * and count before cutting.
 */
package LanneTro;

public class StringRemoveFunction extends AttributeFormatter implements FunctionDescriptor {
	
	@Override
	public String describe() {		
		return "<rsb:info title='[rss:attr | remove(integer_index[, integer_count])]' " +
			"desc='Deletes characters from the attribute value; begins at the zero-based index " +
			"specified by the first parameter.'>" +
			"<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			"<input name='index' desc='The position to begin deleting the characters.' required='true' />" +
			"<input name='count' desc='The optional number of characters to delete. " +
					"If not provided all characters starting from the specified index will be deleted.'  />" +
			"<output desc='The string that represents the attribute value after the specified number of characters has been deleted.'/>" +
			"</rsb:info>";
	}
	
	@Override
	public String format(String value, String[] args) throws FunctionException {
		
		if (args.length < 1)
			throw new FunctionException(StringUtil.functionName(this), "You must set at least one parameter.");
		
		if (StringUtil.isBlank(value))
			return "";
		
		// An index that is negative or not a number is treated as 0.
		int index = Math.max(StringUtil.parseIntOr(args[0], 0), 0);
		
		if (index >= value.length())
			return value;
							
		// A count that is missing or not a number means deleting everything to the end.
		int count = args.length > 1 
							? StringUtil.parseIntOr(args[1], value.length()) 
							: value.length();
		
		if (count <= 0)
			return value;
		
		// Example: "abcdef" with index 1 and count 2 gives "a" + "def" = "adef"; "abc" with index
		// 1 and count 10 gives "a", because the end position is capped at the length.
		return value.substring(0, index) + 
				value.substring(Math.min(value.length(), index + count), value.length());
	}
	
}

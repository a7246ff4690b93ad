/*
 * Joins an attribute's values with a separator and describes itself through an info string that
 * names the optional separator argument.
 */
package GardeZa;

/*
Joins all values of an attribute into one string, separated by an optional separator.
*/
public class ImplodeFormatter implements Function2 {
	
	@Override
	public String getDescription() {
		return "<rsb:info title='[rss:attr | " + StringUtil.formatterName(this) + "([separator])]' desc='Implodes multiple values to a string separated by a separator.'>" +
			"<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
			"<input name='separator' desc='The optional separator.' default=' ' />" +
			"<output desc='All the values of the attribute concatenated using the separator.'/>.'" +
			"</rsb:info>";
	}

	@Override
	public String format(String[] values, String[] args) throws ApiException2 {
		String delim = " ";
		String result = "";
		// A missing attribute is an error, while an empty array yields the empty string.
		if (values == null) {
			throw new ApiException2(StringUtil.formatterName(this), "The attribute must exist for it to be exploded.");
		}
		if (args != null && args.length > 0) {
			delim = args[0];
		}
		// The delimiter goes only between values, so {"a","b","c"} with "," gives "a,b,c" and a
		// single value comes back unchanged.
		for (int i = 0; i < values.length; i++) {
			if (i != 0) {
				result += delim;
			}
			result += values[i];
		}
		return result;
	}
	
}

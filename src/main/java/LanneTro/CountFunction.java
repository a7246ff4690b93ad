/*
 * Counts non-overlapping occurrences of the first parameter in the attribute value. Each search
 * resumes just past the previous match, and the count is returned as text.
 */
package LanneTro;

public class CountFunction extends AttributeFormatter implements FunctionDescriptor {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | count(substring)]' desc='Returns the number of occurrences in the attribute value of a substring specified by the first parameter.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><input name='substring' desc='The substring to search for in the attribute value.' required='true' /><output desc='The number of occurrences of the substring.'/></rsb:info>";
    }

    @Override
    public String format(String value, String[] parameters)
            throws FunctionException {
        if (parameters.length < 1) {
            // At least one parameter is required; any extra ones are ignored.
            throw new FunctionException(StringUtil.nameOf(this), "You must set at least one parameter.");
        }

        String substring = parameters[0];
        int count = 0;
        int end = 0;

        // A blank substring never enters the loop, so the result is "0" instead of an endless
        // count of empty matches.
        while (!StringUtil.isBlank(substring)) {
            int index = value.indexOf(substring, end);
            if (index != -1) {
                // Resuming after the whole match keeps matches from overlapping; "aa" in "aaaa"
                // matches at 0 and 2, giving 2.
                end = index + substring.length();
                count++;
            } else {
                break;
            }
        }

        return StringUtil.valueOf(count);
    }
}

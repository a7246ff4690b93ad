/*
 * Formatter that inserts a given string into the input value at a clamped zero-based index.
 */
package GardeZa;

public class StringInsertFunction extends BaseFormatter implements Formatter2
{
    @Override
    public String getDescription() {
        return "<rsb:info title='[rss:attr | insert(integer_index, string)]' desc='Inserts the specified string at the specified index.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><input name='index' desc='The zero-based index of the position in the original value where the new string should be inserted.' required='true' /><input name='string' desc='The string to insert into the original value.' required='true' /><output desc='The updated string.'/></rsb:info>";
    }
    
    @Override
    public String format(final String s, final String[] array) throws ApiException2 {
        // Arguments beyond the first two are ignored.
        if (array.length < 2) {
            throw new ApiException2(StringUtil.nameOf(this), "Not enough arguments.");
        }
        // Clamp the index into the range [0, s.length()]
        final int min = Math.min(Math.max(StringUtil.toInt(array[0], 0), 0), s.length());
        final String s2 = array[1];
        // Example: 'hello' with index 10 and '!' clamps to 5 and gives 'hello!'; index -3 with 'x'
        // clamps to 0 and gives 'xhello'.
        return s.substring(0, min) + s2 + s.substring(min);
    }
}

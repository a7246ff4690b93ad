/*
 * Formatter that returns the length of the attribute value as text; the args array is ignored.
 */
package GardeZa;

public class StringLengthFunction extends BaseFormatter implements Formatter2 {
    @Override
    public String getDescription() {
        return "<rsb:info title='[rss:attr | getlength()]' desc='Returns the number of characters in the attribute value.'><ns prefix=String         name=http://www.formatlib.example/formatters/string /><output desc='The number of characters.'/></rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws ApiException2 {
        if (StringUtil.isNullOrEmpty(value)) {
            // Null and empty both yield "0".
            return StringUtil.intToString(0);
        }
        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane counts as two.
        return StringUtil.intToString(value.length());
    }
}

/*
 * Joins every attribute value into one string with the first parameter as the separator, or a
 * comma when no parameter is given. A null or empty value array is rejected with an ApiException2
 * that names this formatter. getInfo returns the descriptor markup for the formatter.
 */
package GardeZa;

public class AttributeJoinFormatter implements Formatter2 {
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | print([delim])]' desc='Returns a string with all the values of the attribute concatenated using the specified delimiter.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><input name='delim' desc='The optional delimiter to separate values with. Default is a comma.' default=','/><output desc='The concatenated values.'/></rsb:info>";
    }

    @Override
    public String format(String[] values, String[] parameters) throws ApiException2 {
        if (values != null && values.length >= 1) {
            String delimiter = ",";
            if (parameters != null && parameters.length > 0) {
                delimiter = parameters[0];
            }

            String result = "";

            for (int i = 0; i < values.length; ++i) {
                // The delimiter goes after every value except the last. For example, values
                // {"a","b"} with delimiter ";" give "a;b". A null element is appended as the text
                // null.
                result = result + values[i] + (i == values.length - 1 ? "" : delimiter);
            }

            return result;
        } else {
            throw new ApiException2(StringUtil2.nameOf(this), "Attribute value is required.");
        }
    }
}

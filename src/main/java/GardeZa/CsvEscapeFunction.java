/*
 * Formats an attribute value as a CSV-escaped string through StringUtil.csvEscape; getDescription
 * returns the help markup for the formatter.
 */
package GardeZa;

public class CsvEscapeFunction extends BaseFormatter implements Formatter2 {
    @Override
    public String getDescription() {
        return "<rsb:info title='[rss:attr | csvescape()]' desc='Converts the attribute value to a CSV-escaped, single-line string.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc=" +
                "'A CSV-escaped version of the attribute value.'/></rsb:info>";
    }

    @Override
    public String format(String val, String[] opts) throws ApiException2 {
        // Only val is read, so any options passed in opts are ignored.
        return StringUtil.csvEscape(val);
    }
}

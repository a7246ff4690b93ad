/*
 * Formatter that ignores its input value and returns the current moment as UTC text, using the
 * first parameter as the output format when one is given.
 */
package GardeZa;

/**
 * CurrentUtcDateFunction is a formatter that returns the current UTC date and time.
 */
public class CurrentUtcDateFunction
        extends SingleValueFormatter implements Formatter2 {

    public CurrentUtcDateFunction() {
        super();
    }

    /**
     * Return the syntax specification (used for displaying help information).
     *
     * @return A human-readable syntax description.
     */
    @Override
    public String getDescription() {
        // Help markup for this formatter; the title uses the lowercased name from
        // StringUtil2.nameOf, and the listed specifiers are those this text documents for the
        // outputformat input.
        return "<rsb:info title='[rss:attr | " + StringUtil2.nameOf(this).toLowerCase() +
                "([outputformat])]' desc='Returns the current system UTC date and time.'>" +
                "<ns prefix='Date'           name=http://www.formatters.example/formatters/date />" +
                "<input name='outputformat' " +
                "desc='The optional format specifier. Valid specifiers include d (short date pattern), " +
                "D (long date pattern), f (long date/short time pattern), " +
                "F (long date/time pattern),  g(general short date/time pattern), " +
                "G (general short date/long time pattern), r or R (RFC1123 pattern), " +
                "s (sortable date/time pattern),"
                + " t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.'" +
                " default=' ' />" +
                "<output desc='Current date and time expressed as (UTCCoordinated Universal Time ).'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String mimeTypeData, String[] params)
            throws ApiException2 {
        // mimeTypeData is not read; the value comes only from DateValue2.now().
        DateValue2 now = DateValue2.now();
        // A null or empty params array passes null as the format; otherwise only params[0] is used
        // and any later entries are ignored.
        return now.formatUtc(((params == null || params.length <= 0) ? null : params[0]), true);
    }
}

/*
 * Turns a file-time string into a formatted datetime. format parses the value through
 * StringUtil.parseFileTime, passing Context3.now() alongside it, and then formats the result with
 * the optional first argument. describe returns the markup text that documents this usage and its
 * format specifiers.
 */
package LanneTro;

public class FromFileTimeFunction extends FormatterBase implements Function4
{

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | fromfiletime([outputformat])]' desc='Converts a valid file time to a valid datetime value formatted as specified by the parameter if one was provided.'><ns prefix='Date'           name=http://www.vendor.example/formatters/date /><input name='outputformat' desc='The optional output format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.' /><output desc='The filetime converted to a valid datetime string.'/></rsb:info>";
    }

    /**
     * With no arguments the format specifier is null, and that null is passed to Context3.format
     * as is. Every failure, parse errors included, comes back as a FunctionException tagged with
     * this formatter's name and the cause's message.
     */
    @Override
    public String format(final String value, final String[] args) throws FunctionException {
        try {
            final Context3 d = StringUtil.parseFileTime(value, Context3.now());
            final String fmt = (args != null && args.length > 0) ? args[0] : null;
            return d.format(fmt);
        }
        catch (Exception ex) {
            throw new FunctionException(StringUtil.nameOf(this), StringUtil.messageOf(ex));
        }
    }
}

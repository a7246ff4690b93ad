/*
 * Formatter function that reads a date from an attribute value and returns its day of the month as
 * a decimal string; an optional first argument gives the input date format. describe returns
 * markup documenting the call form, input and output, and evaluate runs format on its first
 * argument with no format argument.
 */
package LanneTro;

public class DayOfMonthFunction2 extends AttributeFormatter  implements FunctionDescriptor {
    @Override
    public String describe() {
        // The function name in the markup comes from StringUtil.getFunctionName(this) instead of a
        // literal, so it follows whatever that call returns.
        return "<rsb:info title='[rss:attr | "+ StringUtil.getFunctionName(this) +
                "([inputformat])]' desc='Returns the day component, expressed as a value between 1 and 31, of the date " +
                "represented by the attribute value.'>"+
                "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"+
                "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"+
                "<output desc='The number representation of the day of the month.'/>"+
                "</rsb:info>"
                ;
    }

    @Override
    public String format(String value, String[] fargs) throws FunctionException
    {
        try
        {
            String inputformat = null;
            // Only fargs[0] is read; null or empty fargs leave the format null, which the markup
            // documents as autodetection.
            if (fargs != null && fargs.length > 0)
                inputformat = fargs[0];
            // The date is parsed with Context3.now() as a reference, and inputformat is null when
            // no argument is given. The result is the day of the month, 1 to 31.
            return StringUtil.intToString(StringUtil.parseDateInput(value, Context3.now(), inputformat).getDay());
        }
        catch (Exception e)
        {
            // Any failure, parse or otherwise, becomes a FunctionException carrying the function
            // name and the cause's message.
            throw new FunctionException(StringUtil.getFunctionName(this), StringUtil.messageOf(e));
        }
    }


    /**
     * args must hold at least one element, or args[0] throws; any further elements are ignored.
     */
    public String evaluate(String[] args) throws FunctionException {
        return format(args[0], new String[0]);
    }

}

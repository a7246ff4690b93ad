package LanneTro;

/**
 * The year formatter: the year of the date in the attribute value.
 */
public class YearFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "([inputformat])]' " +
                "desc='Returns the year of the date represented by the attribute value.'>" +
                "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
                "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
                "<output desc='The year.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        // The first parameter, if given, is the input format; otherwise it is detected.
        String format = (params != null && params.length > 0) ? params[0] : null;
        Context3 date = StringUtil.parseDate(value, Context3.now(), format);
        return Integer.toString(date.getYear());
    }
}

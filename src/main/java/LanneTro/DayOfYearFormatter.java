package LanneTro;

public class DayOfYearFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + FunctionUtil.nameOf(this) + "([inputformat])]' " +
                "desc='Returns the day of year expressed as a value between 1 and 366 for the date represented by the attribute value.'>" +
                "<ns prefix=Date           name=http://www.vendor.example/formatters/date />" +
                "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
                "<output desc='The number representation of the day of the year.' />" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] fargs) throws FunctionException
    {
        try
        {
            String inputformat = null;
            // Only the first argument is used, as the input format; null lets the parser detect it.
            if (fargs != null && fargs.length > 0)
                inputformat = fargs[0];
            // The date is parsed with Context3.now() as a reference; the result is 1 to 366.
            return StringUtil.intToString(StringUtil.parseDateInput(value, Context3.now(), inputformat).getDayOfYear());
        }
        catch (Exception e)
        {
            throw new FunctionException(StringUtil.getFunctionName(this), StringUtil.messageOf(e));
        }
    }
}

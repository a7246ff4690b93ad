package LanneTro;

/**
 * The tofiletime formatter: converts a date time to a file time value.
 */
public class ToFileTimeFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | tofiletime([inputformat])]' desc='Converts a valid datetime to a valid file time value.'>" +
                "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
                "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
                "<output desc='The datetime string converted to a valid file-time string.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String value, String[] params) throws FunctionException
    {
        try
        {
            // The first parameter, if given, is the input format; otherwise it is detected.
            String format = (params != null && params.length > 0) ? params[0] : null;
            return StringUtil.parseDate(value, Context3.now(), format).format("file");
        }
        catch (Exception ex)
        {
            // Every failure is rethrown carrying this formatter's name.
            throw new FunctionException(StringUtil.getFunctionName(this), StringUtil.errorMessage(ex));
        }
    }
}

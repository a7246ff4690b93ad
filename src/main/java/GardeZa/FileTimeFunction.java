/*
 * Formatter that parses the attribute as a date and returns it rendered in the "file" output form.
 * The first argument, when present, is the input format; otherwise null is passed, which the
 * describe text calls autodetection.
 */
package GardeZa;

public class FileTimeFunction extends BaseFormatter implements Formatter2
{

    public FileTimeFunction() 
    {
    }

    @Override
    public String describe()
    {
        String desc;
        desc  = "<rsb:info title='[rss:attr | tofiletime([inputformat])]' desc='Converts a valid datetime to a valid file time value.'>";
        desc += "<ns prefix='Date'           name=http://www.formatlib.example/formatters/date />";
        desc += "<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>";
        desc += "<output desc='The datetime string converted to a valid file-time string.'/>";
        desc += "</rsb:info>";

        return desc;
    }

    @Override
    public String format(String attribute, String[] args) throws ApiException2 
    {
        String format = null;

        try
        {
            if (args != null && args.length > 0)
                format = args[0];
            // The current date is passed to parseDate as the reference value for parsing.
            return StringUtil.parseDate(attribute, CalendarDate.now(), format).format("file");
        } 
        catch (Exception ex)
        {
            // Any exception from parsing or formatting becomes an ApiException2 carrying this
            // formatter's source name and the cause's message.
            throw new ApiException2(StringUtil.sourceName(this), StringUtil.errorMessage(ex));
        }
    }
}

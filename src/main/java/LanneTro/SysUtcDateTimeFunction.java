/*
 * A zero-argument function that returns the current moment formatted in UTC. describe supplies its
 * metadata markup and execute produces the value.
 */
package LanneTro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SysUtcDateTimeFunction extends FunctionBase implements FunctionDescriptor
{
    /**
     * Describes the function parameters and return value.
     */
    @Override
    public String describe()
    {
        return "<rsb:info title='SYSUTCDATETIME()' desc='Returns the current system date and time as a UTC datetime value. It is equal to GETUTCDATE.'>" +
            "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
            "<output desc='The current system date formatted as specified.' xs:type='datetime'/>" +
            "</rsb:info>";
    }

    @Override
    public String execute(String[] params) throws FunctionException
    {
        // Any argument at all is rejected with an error naming this function.
        if (params.length != 0)
        {
            throw ErrorFactory2.create(StringUtil.nameOf(this), "No parameters are accepted.");
        }

        Date now = Calendar.getInstance().getTime();

        // The output uses the UTC time zone with its numeric offset, for example
        // "2020-01-02 03:04:05 +0000".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // Without this, the formatter would use the JVM's default zone. The Date itself carries no
        // zone, so only the rendering changes.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(now);
    }
}

package LanneTro;

import java.io.File;
import java.util.Date;

/**
 * Returns a date time value telling when the file named by the attribute value was last
 * modified.
 */
public class XmlWriterBase extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "()]' " +
                "desc='Returns the last modification time of the file represented by the attribute value.'>" +
                "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
                "<output desc='The last modification time of a file.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String path, String[] params) throws FunctionException
    {
        // An empty or null path yields an empty string rather than a time.
        if (StringUtil.isEmpty(path))
            return "";

        // File.lastModified returns 0 when the file is missing, which formats as the epoch.
        return new Context3(new Date(new File(path).lastModified())).format("s");
    }
}

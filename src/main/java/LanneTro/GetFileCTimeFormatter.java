package LanneTro;

import java.io.File;
import java.util.Date;

public class GetFileCTimeFormatter extends AttributeFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "()]' " +
                "desc='Returns the creation time of the file represented by the attribute value.'>" +
                "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
                "<output desc='The creation time of a file.'/>" +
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

package LanneTro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.attribute.BasicFileAttributes;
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

        long created;
        try {
            created = Files.readAttributes(new File(path).toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (IOException | InvalidPathException e) {
            created = 0L;
        }
        // A missing or unreadable file yields 0, which formats as the epoch.
        return new Context3(new Date(created)).format("s");
    }
}

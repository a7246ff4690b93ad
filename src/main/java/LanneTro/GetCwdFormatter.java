package LanneTro;

import java.io.File;
import java.io.IOException;

/**
 * Returns the current working directory.
 */
public class GetCwdFormatter implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | getcwd()]' desc='Returns the current working directory.'>" +
                "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
                "<output desc='The current working directory.'/>" +
                "</rsb:info>";
    }

    @Override
    public String evaluate4(String[] parameters, String[] values) throws FunctionException
    {
        try
        {
            // "." resolves against the working directory of the process.
            return new File(".").getCanonicalPath();
        }
        catch (IOException ex)
        {
            throw new FunctionException(StringUtil.getFunctionName(this), "Could not get current directory: " + StringUtil.getMessage(ex));
        }
    }
}

/*
 * Returns the canonical path of the working directory, resolved from ".". An IOException is
 * reported as an ApiException2 that carries StringUtil.nameOf(this) and the exception's message.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;

/**
 * Description: Returns the current directory.
 * 
 **/
public class GetCwdFunction implements Formatter2
{
	@Override
	public String getDescription()
	{
		return "" +
			"<rsb:info title='[rss:attr | getcwd()]' desc='Returns the current working directory.'>" +
				"<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
				"<output desc='The current working directory.'/>" +
			"</rsb:info>";
	}
	
	@Override
	public String evaluate(String[] params, String[] options) throws ApiException2
	{
		try
		{
			File current = new File(".");
			// The canonical form resolves "." and any symbolic links into an absolute path.
			String path = current.getCanonicalPath();
			return path;
		}
		catch (IOException ex)
		{
			throw new ApiException2(StringUtil.nameOf(this), "Could not get current directory: " + 
					StringUtil.getMessage(ex));
		}
	}
}

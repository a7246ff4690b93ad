/*
 * Writes one item to a file as UTF-8 text, in a format picked from the accessor's attributes.
 * apply reads the file name and the overwrite flag, and refuses an existing file when overwrite is
 * false. It then builds an ItemFormat from the same accessor, streams the item through a writer
 * and closes both streams.
 */
package GardeZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class RsbFileWriter implements ExpressionSource
{

	@Override
	public String getName() {
		return "<rsb:info desc=\'Reads an rsb item from a file.\'>"
				+ "<ns prefix=\'rsb\' name=\'http://www.feedhub.example/ns?RsbOps/v2/\'/>"
				+ "<input name=file desc=\'The path of the file to write the item to.\' required=\'true\'/>"
				+ "<input name=overwrite desc=\'Determines whether to overwrite the file if exists.\' def=\'true\' />"
				+ "<input name=format desc=\'The format of the file to output.\' values=\'XML,JSON,RSS,ATOM,VCARD\' def=\'XML\'/>"
				+ "<input name=prefix desc=\'The prefix used to filter the attributes.\' def=\'*\'/>"
				+ "<input name=cardpropertyonly desc=\'Indicates whether to output vCard pre-defined properties only.\' "
				+ "def=\'false\'/>"
				+ "<output name=file desc=\'The path of the file.\'/>" + "</rsb:info>";
	}

	@Override
	public void apply(TableAccessor ta) throws ApiException2
	{
		String fileName = ta.getAttribute("file");
		if (StringUtil3.isEmpty(fileName))
		{
			throw new ApiException2("rsb:read", "The file name cannot be null.");
		}

		// Passes true as the default, for when the overwrite attribute is absent.
		boolean overwrite = StringUtil.toBoolean(ta.getAttribute("overwrite"), true);
		// Existence is checked before the file is opened. When overwrite is allowed, opening with
		// append set to false truncates the existing file.
		if (new File(fileName).exists() && !overwrite)
		{
			throw new ApiException2("rsb:write", "File exists and overwrite is set to false.");
		}

		ItemFormat format = ItemFormat.create(ta);

		FileOutputStream fs = null;
		OutputStreamWriter writer = null;

		try
		{
			fs = new FileOutputStream(fileName, false);
			writer = new OutputStreamWriter(fs, "UTF-8");
			
			// The format writes characters into the writer. The flush below pushes buffered
			// characters into the file stream before close.
			format.write(writer);

			writer.flush();
		}
		catch (Exception e)
		{
			// Any failure while opening, writing or flushing becomes this single exception, and
			// the original cause is dropped.
			throw new ApiException2("rsb:read", "Unable to open the file.");
		}
		finally
		{
			// Errors from close are swallowed so they cannot replace an exception already thrown
			// from the try block. Closing the writer also closes the underlying file stream.
			try
			{
				if (writer != null) writer.close();
				if (fs != null) fs.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}

/*
 * Reads a feed from a local file into a KeyPairSizeSpec built on the request context. reset
 * supplies a suffix that is appended to the constructor's base path. process resolves that path,
 * streams the file into the result, and turns any error code the result records, or any
 * IOException, into an ApiException2. load always throws, because no operation info exists for
 * file feeds.
 */
package GardeZa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileFeedLoader implements SessionHandler
{
	private String suffix = "";
	private KeyPairSizeSpec result = null;
	private String basePath = "";
	
	/**
	 * Create a new instance of FileFeedLoader.
	 */
	public FileFeedLoader(String path)
	{
		basePath = path;
	}
	
	public FileFeedLoader(String path, boolean throwOnError)
	{
		basePath = path;
	}
	
	@Override
	public void reset(String path)
	{
		this.suffix = path;
	}
	
	@Override
	public void process(RequestContext op, boolean useCache) throws ApiException2
	{
		String filePath = basePath + suffix;
		InputStream resultStream = null;
		try
		{
			byte buf[] = new byte[2048];
			int numRead = 0;
			
			String localPath = filePath;
			if (filePath.startsWith("file://"))
			{
				localPath = filePath.substring(7);
			}

			String fileName = StringUtil3.resolvePath(op, localPath);
			resultStream = new FileInputStream(fileName);
			// A fresh result is created on each call and replaces whatever an earlier call left in
			// the field.
			result = new KeyPairSizeSpec(op);
			
			// The file is read in 2048-byte chunks; each chunk is converted to a string and
			// appended in order, and errors are checked only after the whole file is appended.
			while((numRead = resultStream.read(buf)) != -1)
			{
				String strVal = ByteUtil.bytesToString(buf, 0, numRead);
				result.append(strVal);
			}
			
			if (result.getErrorCode() != null)
				throw new ApiException2(result.getErrorCode(), result.getErrorMessage());
		}
		catch(IOException ioe)
		{
			throw new ApiException2("rsb:call", "The feed file " + filePath + " could not be read because of the following error. " + ErrorUtil.getMessage(ioe));
		}
		finally
		{
			// The stream is closed even when reading or the error check throws; a failure on close
			// is swallowed so it cannot replace the exception already in flight.
			try
			{
				if(resultStream != null)
					resultStream.close();
			}
			catch(IOException ioe) { }
		}
	}

	@Override
	public OperationInfo load(RequestContext ctx) throws ApiException2
	{
		throw new ApiException2("info_not_available", "Info is not available for file calls.");
	}

	
}

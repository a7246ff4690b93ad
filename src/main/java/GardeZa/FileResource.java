package GardeZa;

import java.io.FileNotFoundException;

/**
 * Gives lazily opened read and write streams over one file path. Each stream is opened on first
 * request and then kept. If opening fails, the getter returns null and the next call tries again.
 * contains appends the name to the stored path on every call, which changes where streams that
 * have not been opened yet will open.
 */
public class FileResource implements StatementBackend
{
	private String path;
	private StreamWrapper reader;
	private StreamWrapper writer;
	
	public FileResource(String path)
	{
		this.path = path;
	}

	@Override
	public StreamWrapper getInput() 
	{
		if(reader == null)
		{
			try
			{
				reader = StreamFactory.openFile(path,false); 
			}
			catch(FileNotFoundException e){}
		}
		return reader;
	}

	@Override
	public StreamWrapper getOutput() 
	{
		if(writer == null)
		{
			try
			{
				writer = StreamFactory.openFile(path,true); 
			}
			catch(FileNotFoundException e){}
		}
		return writer;
	}

	@Override
	public boolean contains(String name) 
	{
		path = StringUtil.combinePath(path, name); 
		return true;
	}

	@Override
	public void dispatch(boolean auth,String limitName,ConnectionSettings4 c) throws ApiException2
	{
	}

	@Override
	public void open() 
	{
		// Closes the writer and discards any exception, including the one a writer that was never
		// opened would cause.
		try{writer.close();}catch(Exception e){}
	}

	@Override
	public void close() 
	{


	}


	@Override
	public void flush() 
	{
		// flush removes the file from disk if it exists.
		if(StringUtil.fileExists(path))
			StringUtil.deleteFile(path);

	}


}

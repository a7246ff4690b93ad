/*
 * Collects every byte written through write(int) and write(byte[]) in one ByteBuffer3 and acts on
 * them only in close. The path-and-context constructor switches off in-memory mode, so close asks
 * the context for the file service and writes the whole buffer to filePath in one call. The
 * name-based constructor leaves the buffer in memory.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Buffers written bytes in memory and, when created with a file path,
 * writes them to that file through the file service on close.</p>
 *
 */
class FileOutputBuffer
extends OutputStream
{
	
	private ByteBuffer3 buffer = null;
	private int bufferSize = 0;
	private String encoding = "";
	private String server = null;
	private String name = null;
	
	/**
	 * Only the file-path constructor sets this to false; it chooses the branch that close takes.
	 */
	private boolean inMemory = true;
	private RequestContext serviceContainer = null;
	
	private String filePath = null;
	
	public FileOutputBuffer (String name, int bufferSize, String encoding, String server)
	{
		this.buffer = new ByteBuffer3();
		this.bufferSize = bufferSize;
		this.server = server;
		this.name = name;
		this.encoding = encoding;
	}
	
	public FileOutputBuffer (String filePath, RequestContext serviceContainer)
	{
		this.inMemory = false;
		this.buffer = new ByteBuffer3();
		this.serviceContainer = serviceContainer;
		this.filePath = filePath;
		
	}
	
	public String getFilePath()
	{
		return this.filePath;
	}
	
	public String getName()
	{
		return this.name;
	}
	public boolean isInMemory()
	{
		return this.inMemory;
	}
	
	/**
	 * close reads filePath when it runs, so a path set here before close changes the target. In
	 * file mode with a null path, close writes nothing.
	 */
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Override
	public void close()
	throws IOException
	{
		// The buffer is copied out once, before either branch, so later writes to this stream are
		// not included.
		byte[] ba = this.buffer.toByteArray();
		if(this.inMemory)
		{
			if(this.name != null)
			{
			}
		}
		else if(this.filePath != null)
		{
			// A FunctionException raised in this block is rethrown as an IOException with only its
			// message, which keeps within close's declared exception.
			FileService fileService = (FileService)this.serviceContainer.createService("file.service");
			try 
			{
				OutputStream os = fileService.openOutputStream(this.filePath, "wf", true);
				os.write(ba, 0, ba.length);
				os.close();
			} 
			catch (FunctionException e) 
			{
				throw new IOException(e.getMessage());
			}
		}
	}
	
	@Override
	public void write(byte[] buffer)
	throws IOException
	{
		this.buffer.appendBytes(buffer);
	}
	
	@Override
	public void write(int ch)
	{
		this.buffer.appendByte(ch);
	}
}

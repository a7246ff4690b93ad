package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Buffers written bytes in memory and, when created with a file path,
 * writes them to that file through the request's file service on close.</p>
 */
class ValueImpl
extends OutputStream
{
	private ByteArrayOutputStream buffer = null;
	private int durationMinutes = 0;
	private String priority = "";
	private String dependency = null;
	private String name = null;

	private boolean inMemory = true;
	private RequestContext serviceContainer = null;

	private String filePath = null;

	/**
	 * In-memory mode under a cache key; the duration, priority and dependency are stored but not
	 * read by this class.
	 */
	public ValueImpl (String name, int durationMinutes, String priority, String dependency)
	{
		this.buffer = new ByteArrayOutputStream();
		this.durationMinutes = durationMinutes;
		this.dependency = dependency;
		this.name = name;
		this.priority = priority;
	}

	/**
	 * File mode: bytes are collected and written to filePath only at close.
	 */
	public ValueImpl (String filePath, RequestContext serviceContainer)
	{
		this.inMemory = false;
		this.buffer = new ByteArrayOutputStream();
		this.serviceContainer = serviceContainer;
		this.filePath = filePath;
	}

	/**
	 * Each call writes the whole buffer again. In memory mode nothing leaves the buffer.
	 */
	@Override
	public synchronized void close()
	throws IOException
	{
		byte[] ba = this.buffer.toByteArray();
		if(!this.inMemory && this.filePath != null)
		{
			try
			{
				FileService fileService = (FileService)this.serviceContainer.findObject(ConfigKeys.FILE_SERVICE);
				OutputStream os = fileService.openOutputStream(this.filePath, "wf", true);
				os.write(ba, 0, ba.length);
				os.close();
			}
			catch (ApiException2 e)
			{
				throw new IOException(e.getMessage());
			}
		}
	}

	@Override
	public synchronized void write(byte[] buffer)
	throws IOException
	{
		this.buffer.write(buffer);
	}

	@Override
	public synchronized void write(int ch)
	{
		this.buffer.write(ch);
	}

	/** The file the buffer is written to on close; null when none is set. */
	public String getFile()
	{
		return this.filePath;
	}

	public void setFile(String filePath)
	{
		this.filePath = filePath;
	}

	/** The cache key; null for a cache made with a file path. */
	public String getKey()
	{
		return this.name;
	}

	public void setKey(String name)
	{
		this.name = name;
	}
}

/*
 * Wraps an OutputStream as a write-only StreamWrapper. Writes pass straight through to the stream.
 * Reads return -1, length reports -1, and seek, setPosition, setLength, setMode and flush do
 * nothing.
 */
package GardeZa;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WriteStream implements StreamWrapper
{
	OutputStream output;

    /**
     * Opening in append mode keeps the file's existing contents; FileNotFoundException is thrown
     * when the path cannot be opened for writing.
     */
    public WriteStream(String path) throws FileNotFoundException
    {
    	//Append to the file
    	output = new FileOutputStream(path, true);
    }
    public WriteStream(OutputStream stream)
    {
    	output = stream;
    }
    
    //Unsupported operations
	@Override
	public boolean isReadable()
	{
		return false;
	}
	@Override
	public boolean isWritable()
	{
		return true;
	}
	@Override
	public boolean isOpen()
	{
		return true;
	}
	@Override
	public boolean isSeekable()
	{
		return false;
	}
	@Override
	public boolean isAppendOnly()
	{
		return false;
	}
	
	@Override
	public void seek(long offset, SeekOrigin origin)
	{
	}
	
	@Override
	public int readBytes(byte[] bytes) throws IOException
	{
		return -1;
	}
	@Override
	public int readBytes(byte[] bytes, int offset, int count) throws IOException
	{
		return -1;
	}
	
	//Supported operations
	@Override
	public void writeBytes(byte[] bytes) throws IOException
	{
		output.write(bytes);
	}
	@Override
	public void writeBytes(byte[] bytes, int offset, int size) throws IOException
	{
		output.write(bytes, offset, size);
	}
	
	@Override
	public void setPosition(long position) throws IOException
	{
	}
	@Override
	public void setLength(long position)
	{
	}
	@Override
	public void setMode(int mode) throws IOException
	{
	}
	
	
	/**
	 * The call is not passed on to output, so data held by a buffering stream is written out only
	 * when close closes that stream.
	 */
	@Override
	public void flush() throws IOException
	{
	}
	@Override
	public void close() throws IOException
	{
		// Closes the wrapped stream, including one handed in through the OutputStream constructor.
		output.close();
	}
	
	@Override
	public long length() throws IOException
	{
		return -1;
	}
}

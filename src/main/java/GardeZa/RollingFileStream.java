/*
 * Reads a file, or a numbered series of files, as one input stream. When the path contains a run
 * of question marks after its first character, that run is replaced with a zero-padded counter.
 * Whenever the current file reports nothing available, the next file is opened. Only the first
 * file must exist. When a later file cannot be opened, rolling stops and reads return -1.
 */
package GardeZa;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class RollingFileStream extends InputStream
{
	private InputStream stream;
	private String path = ""; //$NON-NLS-1$
	private boolean rolling = false;
	private int fileIndex = 0;
	
	
	public RollingFileStream(String path) throws ProtocolException
	{
		this.path = path;
		openFile(path);
	}
	
	private void openFile(String path) throws ProtocolException
	{
		try
		{
			if(stream != null)
				stream.close();
		}
		catch(IOException e)
		{
			throw new ProtocolException(304,"Error closing file \"" + path + "\".");
		}
		
		boolean first = fileIndex == 0;
		
		// indexOf must be above 0, so a question mark at the very start of the path does not
		// enable rolling.
		if(path.indexOf("?") > 0)
		{
			rolling = true;
			
			int index = path.indexOf("?");
			int size = 0;
			
			for(int i = index; i < path.length(); i++)
			{
				if(path.charAt(i) == '?')
					size++;
				else
					break;
			}
			
			// With "log???.txt" and fileIndex 7, size is 3 and s becomes "007", so log007.txt is
			// opened and fileIndex becomes 8; a counter longer than the run is not truncated.
			String s = fileIndex + ""; //$NON-NLS-1$
			while(size > s.length())
				s = "0" + s; //$NON-NLS-1$
			
			// Only the local parameter is rewritten, so the field keeps the template and every
			// call expands it again.
			path = path.substring(0, index) + s + path.substring(index + size);
			fileIndex++;
		}
		
		File f = new File(path);
		boolean exists = f.exists();
		
		// Only the first file is checked for existence; a missing later file fails at the open
		// below instead.
		if(first && !exists)
			throw new ProtocolException(4,"File \"" + path + "\" does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
			
		try
		{
			stream = new BufferedInputStream(new FileInputStream(path));
		}
		catch(IOException e)
		{
			// After the first file, an open failure ends the series: a null stream makes reads
			// return -1, and fileIndex is stepped back to the last file actually opened.
			if(first)
				throw new ProtocolException(4,"Cannot open file \"" + path + "\" for reading."); //$NON-NLS-1$ //$NON-NLS-2$
			else
			{
				stream = null;
				rolling = false;
				fileIndex--;
				return;	
			}
		}
	}
	
	
	@Override
	public int read() throws IOException
	{
		// available() itself advances to the next file when the current one is drained; if it
		// still returns 0, this call advances once more.
		if((rolling) && (available() == 0))
			openFile(this.path);
		
		if(stream == null)
			return -1;
		
		return stream.read();   
	}
	 
	
	
	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}
	
	
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if(b==null)
			throw new NullPointerException();
		else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
			throw new IndexOutOfBoundsException();
		else if(len == 0)
			return 0;
		
		// Bytes are pulled one at a time through read(), so a file boundary inside the request is
		// crossed without the caller noticing.
		int c = read();
		
		if(c == -1)
			return -1;
		
		b[off] = (byte)c;
		
		int i = 1;
		
		// An IOException after the first byte ends the batch early and returns the count so far
		// instead of failing.
		try
		{
			for(; i < len ; i++)
			{
				c = read();
				if(c == -1)
					break;
				if(b != null)
					b[off+i] = (byte)c;
			}
		}
		catch(IOException ee) {}
		
		return i;
	}
	
	
	
	/**
	 * Skipping, marking and resetting act on the current file only and never roll to the next one.
	 */
	@Override
	public long skip(long n) throws IOException
	{
		return stream.skip(n);
	}
	
	
	
	
	@Override
	public int available() throws IOException
	{
		if((rolling) && (stream.available()==0))
			openFile(this.path);
		
		return stream==null?0:stream.available();	
	}
	
	
	
	@Override
	public void close() throws IOException
	{
		if(stream != null)
			stream.close();
	}
	
	@Override
	public void mark(int readlimit)
	{
		stream.mark(readlimit);
	}
	
	
	@Override
	public void reset() throws IOException
	{
		stream.reset();
	}
	
	
	
	@Override
	public boolean markSupported()
	{
		return stream.markSupported();
	}


	/**
	 * One past the counter of the last file opened in rolling mode, or 0 when rolling never
	 * started.
	 */
	public int getFileIndex() 
	{
		return fileIndex;
	}

	
	
}

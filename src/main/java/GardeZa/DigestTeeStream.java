/*
 * Copies written bytes to an optional output stream and an optional digest sink at the same time.
 * Single bytes from writeByte collect in a 1000-byte buffer. That buffer is drained before any
 * array write, so both targets receive bytes in the order they were written. Marks are ignored and
 * rewindToMark always reports false.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class DigestTeeStream implements RewindableSink
{
	Vector chunks = new Vector();
	Vector marks = new Vector();
	long count = 0;
	private OutputStream out;
    private ByteSink2 digest;
	/**
	 * Holds bytes from writeByte until a full buffer, an array write, flush or finish pushes them
	 * to both targets.
	 */
	byte[] buffer = new byte[1000];
	int bufferLength = 0;
	private boolean closeOutput = false;
	
	

	
	
	
	

	@Override
	public void setCloseOnFinish(boolean value) 
	{
		this.closeOutput = value;
	}

	
	
	@Override
	public void mark(String path){}
	@Override
	public boolean rewindToMark(String path){return false;}
	
	@Override
	public boolean isBuffered()
	{
		return true;
	}
	
	@Override
	public void restorePosition()
	{}
	
	
	
	
	public DigestTeeStream(OutputStream out, ByteSink2 digest)
    {
        this.out = out;
        this.digest = digest;
    }
	
	

	
	
	
	
	@Override
	public void write(byte[] b,int off,int len) throws IOException
	{
		// Pending single bytes go out first, so they stay ahead of this array in both targets.
		if(bufferLength != 0)
		{
			if(out != null)
				out.write(buffer,0,bufferLength);
            if(digest != null)
            	digest.write(buffer, 0, bufferLength);
			bufferLength = 0;
		}
		
		// A zero length call only drains the buffer; flush and finish rely on this with
		// a null array.
		if(len == 0)
			return;
		
		if(this.out != null)
			out.write(b,off,len);
        if(digest != null)
        	digest.write(b,off,len);
	}
	
	
	
	@Override
	public void writeByte(int b) throws IOException
	{
		// A full buffer is sent to both targets before the new byte is stored, so the index never
		// passes 1000.
		if(bufferLength == buffer.length)
		{
			if(this.out != null)
				out.write(buffer,0,buffer.length);
            if(digest != null)
            	digest.write(buffer, 0, buffer.length);

			bufferLength = 0;
		}
		buffer[bufferLength++] = (byte)b;
	}

	
	
	@Override
	public void flush() throws IOException
	{
		write(null,0,0);
		if(out != null)
			out.flush();
	}
	
	@Override
	public void finish() throws IOException
	{
		write(null,0,0);
		// The wrapped stream is closed only when setCloseOnFinish(true) was called.
		if(out != null && this.closeOutput)
			out.close();
	}
}

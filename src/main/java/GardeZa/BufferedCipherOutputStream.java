/*
 * Collects written bytes in a 131072-byte buffer and passes them to a CompressedDataPacket sink in
 * chunks. The array write methods check bounds and then feed each byte to the single-byte write.
 * That write flushes a full buffer before storing the next byte. Flush and close both push out
 * whatever is buffered.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

class BufferedCipherOutputStream extends OutputStream 
{
    private CompressedDataPacket sink = null;
    protected byte[] buf = new byte[131072];
    protected int count;
    
    BufferedCipherOutputStream(CompressedDataPacket sink) 
    { 
        this.sink = sink;
    }
    
    @Override
	public void write(int b) throws IOException 
	{
    	// The flush comes before the store, so a full buffer goes out only when one more byte
    	// arrives; the last partial chunk waits for flush or close.
    	if (count >= 131072)
    		flushBuffer();
    	
		buf[count++] = (byte) (b & 0xFF);
	}
    
	@Override
	public void write(byte[] b) throws IOException 
	{
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException 
	{
		if (b == null) 
		    throw new NullPointerException();
		else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
		    throw new IndexOutOfBoundsException();
		else if (len == 0)
		    return;
		    
		for (int i = 0; i < len; i++)
		    write(b[off + i]);
	}

	@Override
	public   void flush() throws IOException {   flushBuffer();   }	
	@Override
	public   void close() throws IOException {   flushBuffer();   }
	
	protected void flushBuffer() throws CodedException2 
    {
        if (sink == null)
            throw new CodedException2(106, 
                ArmorUtil.getMessage(106));
        
       
        // Only the first count bytes are valid; resetting count reuses the same array for the next
        // chunk.
        sink.write(buf, count);
        count = 0;
    }
}

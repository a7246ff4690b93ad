/*
 * Frames encoded output with a two-byte zlib-style header when encoding starts and a checksum when
 * it finishes.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

public class DeflateOutputStream extends EncodingOutputStream
{
	
	private static byte[] zlibHeader = new byte[] { 0x78, (byte)0x9c }; // 32K window
	private Adler32Checksum checksum = new Adler32Checksum();

	public DeflateOutputStream(OutputStream sink)
	{
		super(sink);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		super.write(b, off, len);
		// The checksum covers the bytes passed to write, updated after the superclass has handled
		// them.
		this.checksum.update(b, off, len);
	}
	
	@Override
	protected void onStart() throws IOException
	{
		this.sink.handleData(DeflateOutputStream.zlibHeader, 0, 2);
	}
	
	@Override
	protected void onFinish() throws IOException
	{
		// The checksum bytes go straight to the sink after all data, with no further encoding.
		byte[] checksumBytes = this.checksum.getBytes();
		this.sink.handleData(checksumBytes, 0, checksumBytes.length);
	}

	/** Sets the compression level; the level goes to the encoder as writeByte does. */
	void setLevel(int level) { writeByte(level); }
}

package GardeZa;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A read-only file whose reads double every '.' that starts a line.
 *
 *
 */
class Digest5
	extends RandomAccessFile
{
	// 46 = '.', 10 = new line
	
	private final static byte DOT = (byte) 46;
	
	private final static byte NEWLINE = (byte) 10;
	
	private byte[] buffer = new byte[0];
	
	private int bufferStart = 0;
	
	private int bufferLength = 0;
	
	private boolean atLineStart = true;
	
	/**
	 * Open the given file for reading.
	 *
	 * @param file The path of the file.
	 * @throws IOException If an IO error occurs.
	 */
	Digest5(String file)
		throws IOException
	{
		super(file, "r");
	}
	
	@Override
	public int read(byte buf[], int off, int len)
		throws IOException
	{
		// The internal buffer grows to len, keeping the unread bytes at its start, and is topped
		// up from the file.
		if (len > bufferLength)
		{
			byte[] oldBuffer = buffer;
			buffer = new byte[len];
			System.arraycopy(oldBuffer, bufferStart, buffer, 0, bufferLength);
			int readLen = super.read(buffer, bufferLength, len - bufferLength);
			if (readLen == -1)	// there is nothing left for reading
			{
				// End of file is reported only once the buffered bytes have all been handed out.
				if (bufferLength == 0)
				{
					return -1;
				}
			}
			else
			{
				bufferLength += readLen;
			}
			bufferStart = 0;
		}
		
		int i = 0;
		int maxIx = bufferStart + bufferLength;
		while ((i < len) && (bufferStart < maxIx))
		{
			// A dot at a line start writes one extra dot and clears the flag, so the buffered dot
			// is then copied normally. For example "\n." reads as "\n..". The flag starts true, so
			// a dot at the very start of the file is doubled too.
			if ((buffer[bufferStart] == DOT) && atLineStart)
			{
				// write the extra dot; the buffered dot is copied on the next pass
				buf[off + i++] = DOT;
				atLineStart = false;
			}
			else
			{
				atLineStart = buffer[bufferStart] == NEWLINE;
				buf[off + i++] = buffer[bufferStart++];
			}
		}
		// Output can be shorter than the buffered input, so bytes that were not copied stay
		// buffered for the next read.
		bufferLength = (maxIx - bufferStart);
		return (i);
	}
}

/*
 * Output stream that passes each write to an inner stream and reports the same bytes to a
 * TraceSink under a fixed tag; a null target is skipped.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

class TeeOutputStream extends OutputStream
{
	private TraceSink tap = null;
	private String tag = null;
	private byte[] buffer = new byte[1];
	private OutputStream out = null;

	public TeeOutputStream(OutputStream inner, TraceSink listener, String name)
	{
		tap = listener;
		tag = name;
		out = inner;
	}

	@Override
	public void write(int b) throws IOException
	{
		if (out != null)
		{
			out.write(b);
		}
		if (tap != null)
		{
			// Keeps only the low 8 bits, e.g. 300 becomes 44, in a one-byte array that is reused
			// on every call.
			buffer[0] = (byte)(b & 255);
			tap.traceData(tag, buffer, 0, 1);
		}
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (out != null)
		{
			out.write(b, off, len);
		}
		if (tap != null)
		{
			tap.traceData(tag, b, off, len);
		}
	}

	@Override
	public void flush() throws IOException
	{
		// Only the inner stream is flushed or closed; the tap is left alone.
		if (out != null)
		{
			out.flush();
		}
	}

	@Override
	public void close() throws IOException
	{
		if (out != null)
		{
			out.close();
		}
	}
}

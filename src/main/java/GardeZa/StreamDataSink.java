package GardeZa;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The sink an encoder writes into: the bytes go on, in order, to an output stream and, when
 * given, to a second sink such as a checksum (through a TeeOutputStream). The output stream is
 * closed on close only once the finishing flag is set.
 */
class StreamDataSink implements ByteSink
{
	private final TeeOutputStream stream;

	public StreamDataSink(OutputStream out, ByteSink checksum)
	{
		this.stream = new TeeOutputStream(out, checksum);
	}

	public void setFinishing(boolean finish)
	{
		stream.setEnabled(finish);
	}

	public void write(byte[] data, int offset, int length)
	{
		try
		{
			stream.write(data, offset, length);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public void flush()
	{
		try
		{
			stream.flush();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public void close() throws IOException
	{
		stream.close();
	}
}

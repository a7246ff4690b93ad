package GardeZa;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that passes on what it reads and gives a copy of it to a checksum recorder
 * under the given name. The header text is recorded once, before the first data read.
 */
class DebugInputStream extends FilterInputStream
{
	private ChecksumRecorder recorder = null;
	private String recordName = null;
	private String header = null;

	public DebugInputStream(InputStream source, ChecksumRecorder recorder, String recordName, String header)
	{
		super(source);
		this.recorder = recorder;
		this.recordName = recordName;
		this.header = header;
	}

	private void record(byte[] b, int off, int len)
	{
		if (recorder == null || !recorder.isActive())
			return;
		if (header != null)
		{
			byte[] h = StringUtil4.toBytes(header);
			header = null;
			recorder.update(recordName, h, 0, h.length);
		}
		if (len > 0)
			recorder.update(recordName, b, off, len);
	}

	@Override
	public int read() throws IOException
	{
		int c = in.read();
		if (c != -1)
			record(new byte[] { (byte)c }, 0, 1);
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0)
			record(b, off, n);
		return n;
	}
}

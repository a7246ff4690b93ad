package LanneTro;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that passes on what it reads and gives a copy of it to a trace sink under the
 * given tag, when the sink is on. The header text is traced once, before the first data read.
 */
class Compressor extends FilterInputStream
{
	private TraceSink sink = null;
	private String tag = null;
	private String header = null;

	public Compressor(InputStream source, TraceSink sink, String tag, String header)
	{
		super(source);
		this.sink = sink;
		this.tag = tag;
		this.header = header;
	}

	private void trace(byte[] b, int off, int len)
	{
		if (sink == null || !sink.isEnabled())
			return;
		if (header != null)
		{
			byte[] h = StringUtil3.toBytes(header);
			header = null;
			sink.traceData(tag, h, 0, h.length);
		}
		if (len > 0)
			sink.traceData(tag, b, off, len);
	}

	@Override
	public int read() throws IOException
	{
		int c = in.read();
		if (c != -1)
			trace(new byte[] { (byte) c }, 0, 1);
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0)
			trace(b, off, n);
		return n;
	}
}

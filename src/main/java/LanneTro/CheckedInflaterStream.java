/*
 * Inflates deflate-compressed data read through a pushback stream and checks a CRC-32 when the
 * stream ends. onClose reads an 8-byte little-endian trailer holding the CRC and the length and
 * compares the CRC with the running checksum. close compares the stored CRC instead and then
 * closes the source when that is enabled.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class CheckedInflaterStream extends DecompressingInputStream
{
	private static int trailerLength = 8;

	private String fileName = "";
	private String comment = "";
	private int method = 0;
	private long expectedCrc = -1;

	private InputStream input = null;
	private long bytesRead = 0;

  private static PushbackInputStream wrapPushback(InputStream in, int size)
  {
    // An existing pushback stream is reused as it is instead of being wrapped a second time.
    if (in instanceof PushbackInputStream) return (PushbackInputStream) in;
    else return new PushbackInputStream(in, size);
  }

	public CheckedInflaterStream(InputStream in) throws IOException
	{
		super(wrapPushback(in, 4096), new DeflateDecoder(), 4096);
    input = in;
    setCloseSource(true);
	}

	@Override
	protected void onClose() throws IOException
	{
		byte[] trailer = readFooter(trailerLength);
		long crc = readLittleEndian(trailer, 0, 4) & 0xffffffff;
		long length = readLittleEndian(trailer, 4, 4) & 0xffffffffL;
		if (crc != checksum.getValue()) throw new EncodingException2(127, "The CRC-32 checksum is incorrect.");
	}

	@Override
	public void close() throws IOException
	{
		// Closing twice does nothing the second time.
		if (closed) return;

		// A stored CRC of zero, or a missing checksum, skips the check.
		if ((storedCrc != 0) && (checksum != null) && (storedCrc != checksum.getValue()))
		{
			throw new EncodingException2(127, "The CRC checksum is incorrect.");
		}

		if (closeSource) source.close();
		closed = true;
	}
}

package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * Reads the source as a CMS compressed-data ContentInfo (RFC 3274): the ZLIB-compressed content
 * goes out in OCTET STRING chunks inside an indefinite-length encoding, between the encoded
 * header and trailer. The MIME header text given is compressed first, in front of the source.
 */
class CompressionStream extends InputStream
{
	private InputStream source;
	private byte[] header;
	private byte[] trailer;
	private byte[] mimeHeader;
	private Deflater deflater = new Deflater();
	private byte[] buffer = new byte[0];
	private int bufferPos = 0;
	private int state = 0; // 0 header, 1 MIME header text, 2 content, 3 trailer, 4 done

	CompressionStream(InputStream source, String mimeHeaders)
	{
		this.source = source;
		this.mimeHeader = ByteUtils.toBytes(mimeHeaders == null ? "" : mimeHeaders);

		// CompressedData: version 0, id-alg-zlibCompress without parameters, and id-data content
		// whose OCTET STRING is left open for the streamed chunks.
		SequenceCodec3 compressed = new SequenceCodec3();
		compressed.header.value = 0;
		compressed.body.algorithmOid.oid = "1.2.840.113549.1.9.16.3.8";
		compressed.body.parameters.setAllowEmpty(false);
		compressed.extensions.header.oid = "1.2.840.113549.1.7.1";
		compressed.extensions.contentInfo.next = new EmptyParams();
		compressed.extensions.contentInfo.setPresent(true);

		SignedDataParser contentInfo = new SignedDataParser();
		contentInfo.header.oid = "1.2.840.113549.1.9.16.1.9";
		contentInfo.contentInfo.next = compressed;
		contentInfo.contentInfo.setPresent(true);

		// The encoding is split at the content position: the header goes before the streamed
		// content, the trailer after it.
		ByteCursor4 encoded = contentInfo.toBuffer();
		header = ByteUtils.slice(encoded.data, 0, encoded.offset);
		trailer = ByteUtils.slice(encoded.data, encoded.offset, encoded.data.length - encoded.offset);
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n <= 0 ? -1 : (one[0] & 0xFF);
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		while (bufferPos >= buffer.length)
		{
			if (state == 4)
				return -1;
			fill();
		}
		int count = Math.min(len, buffer.length - bufferPos);
		System.arraycopy(buffer, bufferPos, buf, off, count);
		bufferPos += count;
		return count;
	}

	@Override
	public int available() throws IOException
	{
		int avail = buffer.length - bufferPos;
		return avail > 0 ? avail : 0;
	}

	@Override
	public void close() throws IOException
	{
		deflater.end();
		source.close();
	}

	// Makes the next piece of output; a piece may be empty while the compressor holds data back.
	private void fill() throws IOException
	{
		bufferPos = 0;
		buffer = new byte[0];
		switch (state)
		{
			case 0:
				buffer = header;
				state = 1;
				break;
			case 1:
				state = 2;
				if (mimeHeader.length > 0)
				{
					deflater.setInput(mimeHeader);
					buffer = chunk(drain());
				}
				break;
			case 2:
			{
				byte[] data = new byte[65536];
				int n = source.read(data);
				if (n > 0)
				{
					deflater.setInput(data, 0, n);
				}
				else if (n < 0)
				{
					deflater.finish();
					state = 3;
				}
				buffer = chunk(drain());
				break;
			}
			case 3:
				buffer = trailer;
				state = 4;
				break;
			default:
				break;
		}
	}

	// All the output the compressor can give for the input set so far.
	private byte[] drain()
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] block = new byte[8192];
		while (true)
		{
			int n = deflater.deflate(block);
			if (n > 0)
				out.write(block, 0, n);
			if (n == 0 && (deflater.needsInput() || deflater.finished()))
				break;
		}
		return out.toByteArray();
	}

	// The data as one OCTET STRING chunk (tag, DER length, bytes); nothing for no data.
	private static byte[] chunk(byte[] data)
	{
		if (data.length == 0)
			return data;
		int lenLen = 0;
		if (data.length >= 128)
			for (int shift = 0; shift < 4; shift++)
				if (data.length >>> (8 * shift) != 0)
					lenLen = shift + 1;
		byte[] out = new byte[2 + lenLen + data.length];
		int p = 0;
		out[p++] = 4;
		if (lenLen == 0)
			out[p++] = (byte) data.length;
		else
		{
			out[p++] = (byte) (0x80 | lenLen);
			for (int shift = lenLen; shift > 0; shift--)
				out[p++] = (byte) ((data.length >>> (8 * (shift - 1))) & 0xFF);
		}
		System.arraycopy(data, 0, out, p, data.length);
		return out;
	}
}

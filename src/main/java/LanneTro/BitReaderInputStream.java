/*
 * Exposes a BitReader as an InputStream, returning eight bits for each read() call.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

class BitReaderInputStream extends InputStream
{
	private BitReader bitReader = null;
	private TokenManager flusher = null;

	public BitReaderInputStream(BitReader bitReader, TokenManager flusher)
	{
		this.bitReader = bitReader;
		this.flusher = flusher;
	}

	@Override
	public int read() throws IOException
	{
		// When the reader reports that it needs input, the TokenManager's restart is called before
		// any bits are read.
		if (bitReader.needsInput()) flusher.restart();
		return bitReader.readBits(8);
	}
}

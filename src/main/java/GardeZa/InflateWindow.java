package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * The compressed bytes held by the decoder's bit reader as a stream; when the reader runs dry the
 * scanner reads more input into it.
 */
class InflateWindow extends InputStream
{
	private BitReader bitReader = null;
	private ScannerStream scanner = null;

	public InflateWindow(BitReader bitReader, ScannerStream scanner)
	{
		this.bitReader = bitReader;
		this.scanner = scanner;
	}

	@Override
	public int read() throws IOException
	{
		if (bitReader.isAtEnd()) scanner.readAll();
		// Each read takes 8 bits of the shared bit reader; -1 once no input is left.
		return bitReader.tryReadBits(8);
	}
}

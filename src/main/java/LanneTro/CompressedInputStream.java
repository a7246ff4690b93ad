/*
 * Decodes a wrapped InputStream through an OptionalFlagCodec, refilling the decoder from the
 * source in buffer-sized chunks whenever it runs out of input. read takes decoded bytes from the
 * decoder, feeds them to an optional CRC checksum, and calls fillBuffer only when the decoder
 * reports its input exhausted. close compares that checksum with the expected value. bytesRead
 * counts raw source bytes consumed, including those read directly by the protected header, footer
 * and integer helpers, and currentTime exposes it. Flags set before reading choose whether the end
 * of the source yields -1 or zero and whether closing also closes the source.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

public class CompressedInputStream extends InputStream implements Clock
{
	protected InputStream source;

	protected OptionalFlagCodec decoder;

	protected byte[] buffer;

	/**
	 * Result of the last source read in fillBuffer, -1 once the source is at its end; read checks
	 * it to stop under tolerateEof.
	 */
	protected int lastReadCount;

	protected long bytesRead = 0L;

	/**
	 * Stays null unless the last constructor is called with isKnown true, so no checksum is kept
	 * by default.
	 */
	protected Checksum2 checksum = null;
	/**
	 * Zero means close performs no checksum comparison.
	 */
	int expectedChecksum = 0;

	/**
	 * Scratch array that lets the single-byte read reuse the array-based read.
	 */
	private byte[] singleByte = new byte[1];

	protected boolean closed;
	protected boolean closeUnderlying = false;

	public void setCloseUnderlying(boolean closeUnderlying)
	{
		this.closeUnderlying = closeUnderlying;
	}
	/**
	 * When set, read returns 0 instead of retrying after a refill that delivered no bytes.
	 */
	private boolean returnZeroOnNoData = false;

	/**
	 * When set, the end of the source is not passed to decoder.verifyEnd, and fillBuffer reports
	 * it as 0 bytes.
	 */
	private boolean tolerateEof = false;

	/**
	 * Uses a default codec and a 4096-byte buffer with no checksum.
	 */
	public CompressedInputStream(InputStream source)
	{
		this.source = source;
		this.decoder = new OptionalFlagCodec();

		lastReadCount = 0;
		buffer = new byte[4096];

		closed = false;
	}

	public CompressedInputStream(InputStream source, OptionalFlagCodec decoder, int bufferSize)
	{
		this.source = source;
		this.decoder = decoder;

		lastReadCount = 0;
		buffer = new byte[bufferSize];

		expectedChecksum = 0;

		closed = false;
	}

	/**
	 * With isKnown false, checksum stays null and expectedChecksum stays 0, so close checks
	 * nothing.
	 */
	public CompressedInputStream(InputStream source, OptionalFlagCodec decoder, int bufferSize, int expectedChecksum, boolean isKnown)
	{
		this.source = source;
		this.decoder = decoder;

		lastReadCount = 0;
		buffer = new byte[bufferSize];

		if (isKnown) {
			checksum = new CrcChecksum();
			this.expectedChecksum = expectedChecksum;
		}

		closed = false;
	}

	@Override
	public int available() throws IOException
	{
		if (closed) {
			throw new IOException("Input stream was already closed.");
		}

		// Returns a yes/no hint of 1 or 0, not a count of bytes ready.
		if (decoder.isFinished()) {
			return 0;
		}
		return 1;
	}

	@Override
	public void close() throws IOException
	{
		// A second close does nothing.
		if (closed) {
			return;
		}

		// A mismatch throws before closed is set, so the source is not closed and a later close
		// checks again.
		if (expectedChecksum != 0) {
			if (checksum != null) {
				if (expectedChecksum != checksum.getValue()) {
					throw new EncodingException(127, "The CRC checksum is incorrect.");
				}

			}

		}

		// The onStreamEnd hook runs only if decoding reached its end.
		if (decoder.isFinished()) {
			onStreamEnd();
		}
		if (closeUnderlying)
			source.close();
		closed = true;
	}

	public void setTolerateEof(boolean tolerateEof)
	{
		this.tolerateEof = tolerateEof;
	}

	protected int fillBuffer()
			throws IOException
	{
		// When the source is at its end, read returns -1 and bytesRead is adjusted by it.
		lastReadCount = source.read(buffer, 0, buffer.length);

		bytesRead += lastReadCount;

		// Under tolerateEof the end of the source is reported as 0 bytes and the decoder is left
		// untouched.
		if ((tolerateEof) && (lastReadCount <= 0)) {
			return 0;
		}
		if (lastReadCount < 0) {
			decoder.verifyEnd();
		} else if (lastReadCount > -1) {
			decoder.setInput(buffer, 0, lastReadCount);
		}

		return lastReadCount;
	}

	@Override
	public int read() throws IOException
	{
		if (read(singleByte, 0, 1) > 0) {
			// Masking keeps byte 0xFF as 255, so only a real end of stream returns -1.
			return singleByte[0] & 0xFF;
		}
		return -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
			throws IOException
	{
		int count;
		if (closed) {
			throw new IOException("Input stream was already closed.");
		}
		if ((offset < 0) || (offset + length > buffer.length)) {
			throw new ArrayIndexOutOfBoundsException("Array index "
					+ "out of bounds.");
		}

		// Each pass inflates, returns any output, and otherwise refills from the source and tries
		// again.
		while (true)
		{
			count = decoder.inflate(buffer, offset, length);

			// The checksum covers decoded output, not the compressed bytes.
			if (checksum != null) {
				checksum.update(buffer, offset, count);
			}

			if (count > 0)
				return count;
			if (decoder.isFinished()) {
				return -1;
			}
			// If the decoder produced nothing yet still holds input, the loop exits to the
			// internal error below.
			if (!decoder.inputExhausted())
				break;
			try {
				if ((fillBuffer() != 0) || (!returnZeroOnNoData)) {
					// When EOF is tolerated, the end of the source ends the read.
					if ((tolerateEof) && (lastReadCount < 0))
						return -1;
					continue;
				}
				return 0;
			} catch (EncodingException ex) {
				if (count > 0) {
					return count;
				}
				throw ex;
			}
		}

		throw new EncodingException(199, "Internal error.");
	}

	@Override
	public long skip(long n)
			throws IOException
	{
		long count = n;
		// Skips by reading into a 1000-byte scratch buffer. For n=2500 it reads 1000, 1000 and
		// 500. If the data ends after 1200 bytes, 1300 are left and it returns 2500-1300=1200.
		byte[] skipBuffer = new byte[1000];
		while (true)
		{
			int skippedNow = read(skipBuffer, 0,
					(int) (n > 1000L ? 1000L : n));
			if (skippedNow <= 0) {
				return count - n;
			}
			n -= skippedNow;
			if (n == 0L) {
				break;
			}
		}
		return count;
	}

	public long currentTime()
	{
		// Returns the raw byte count consumed from the source, not a time.
		return bytesRead;
	}

	public void setReturnZeroOnNoData(boolean returnZeroOnNoData)
	{
		this.returnZeroOnNoData = returnZeroOnNoData;
	}

	protected int readLittleEndianInt()
			throws IOException
	{
		byte[] buffer = new byte[4];

		for (int i = 0; i < 4; i++) {
			// Reads directly from the source, bypassing the decoder, and throws if fewer than four
			// bytes remain.
			int readByte = source.read();
			bytesRead += 1L;
			if (readByte == -1) {
				throw new IOException("Could not read from underlying input stream.");
			}

			buffer[i] = (byte) readByte;
		}
		return decodeLittleEndian(buffer, 0, 4);
	}

	protected int decodeLittleEndian(byte[] buffer, int offset, int length)
			throws IOException
	{
		int value = 0;
		// Works from the last byte back to the first. Bytes 01 02 00 00 give 0, 0, 2, then
		// (2<<8)+1 = 513.
		for (int i = length - 1; i >= 0; i--) {
			value <<= 8;
			value += (buffer[(offset + i)] & 0xFF);
		}
		return value;
	}

	/**
	 * Empty hook for subclasses; close calls it after decoding has finished.
	 */
	protected void onStreamEnd()
			throws IOException
	{
	}

	protected void readHeaderMarker()
			throws IOException
	{
		// The byte's value is ignored; only a missing byte is rejected.
		if (source.read() == -1) {
			throw new EncodingException(102, "The header is invalid.");
		}

		bytesRead += 1L;
	}

	protected byte[] readFooter(int length)
			throws EncodingException
	{
		byte[] footer = new byte[length];

		// Bytes the decoder already read past the compressed data come first. For example, if
		// length is 8 and drain gives 3, the other 5 are read from the source.
		byte[] preReadFooter = decoder.drain(length);

		System.arraycopy(preReadFooter, 0, footer, 0, preReadFooter.length);
		if (preReadFooter.length < length) {
			try {
				for (int i = preReadFooter.length; i < length; i++) {
					int nextVal = source.read();
					bytesRead += 1L;
					if (nextVal == -1) {
						throw new EncodingException(127, "The footer is truncated or absent.");
					}
					footer[i] = (byte) nextVal;
				}
			}
			catch (IOException ex) {
				// Read failures on the source are reported as the same truncated-footer error.
				throw new EncodingException(127, "The footer is truncated or absent.");
			}
		}
		return footer;
	}
}

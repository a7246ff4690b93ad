package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class provides an interface for compressing and decompressing a collection of bytes.
 */
class DeflateCodec
{
	private ByteArrayOutputStream toDeflate;
	private GrowableByteInputStream bufToInflate;
	private CachedSelectHandler deflater;
	private ZlibInputStream inflater;
	private int level;

	/**
	 * Constructs a new DeflateCodec.
	 */
	public DeflateCodec()
	{
		toDeflate = null;
		bufToInflate = null;
		deflater = null;
		inflater = null;

		// Use default compression level
		level = 4;
	}

	/**
	 * Compresses all bytes of p_Src.
	 * 
	 * @param p_Src
	 *            A byte array containing the data to compress.
	 * @return A byte array containing the compressed data. Must not be modified.
	 */
	public byte[] compress(byte[] p_Src) throws ProtocolException
	{
		return compress(p_Src, 0, p_Src.length);
	}

	/**
	 * Compresses p_SrcLen bytes of data located at iOffset bytes into p_Src.
	 * 
	 * @param p_Src
	 *            A byte array containing p_SrcLen bytes of data starting at iOffset.
	 * @param iOffset
	 *            The index in p_Src to start compression from.
	 * @param p_SrcLen
	 *            Number of bytes in p_Src to compress.
	 * @return A byte array containing the compressed data. Must not be modified.
	 */
	public byte[] compress(byte[] p_Src, int iOffset, int p_SrcLen) throws ProtocolException
	{
		try
		{
			// One deflater is kept across calls so the compression dictionary carries over; each
			// chunk is sync-flushed and the buffer reset, so the result holds only this call's
			// bytes.
			if (toDeflate == null)
			{
				toDeflate = new ByteArrayOutputStream();
				deflater = new CachedSelectHandler(toDeflate);
				deflater.setSyncFlush(true);
				// The level is read only when the stream is created; setLevel after the first
				// compress has no effect.
				deflater.setLevel(level);
			}
			deflater.write(p_Src, iOffset, p_SrcLen);
			deflater.flush();
			byte[] arrResult = toDeflate.toByteArray();
			toDeflate.reset();
			return arrResult;
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	/**
	 * Ends the compressed stream and returns its last bytes: the end of the data and the checksum.
	 */
	public byte[] finish() throws ProtocolException
	{
		try
		{
			if (toDeflate == null)
				compress(new byte[0]);
			deflater.close();
			byte[] arrResult = toDeflate.toByteArray();
			toDeflate.reset();
			return arrResult;
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	/**
	 * Decompresses p_SrcLen bytes located at iOffset in p_Src.
	 * 
	 * @param p_Src
	 *            A byte array containing p_SrcLen bytes of data starting at iOffset.
	 * @param iOffset
	 *            Number of bytes from the current location to start decompressing from.
	 * @param p_SrcLen
	 *            Number of bytes in p_Src to use in decompression.
	 * @return A byte array containing the uncompressed data.
	 */
	public byte[] decompress(byte[] p_Src, int iOffset, int p_SrcLen) throws ProtocolException
	{
		setInput(p_Src, iOffset, p_SrcLen);
		int iSize = 2000;
		byte[] arrInflate = new byte[iSize];
		int iInflated = -1;
		ByteArrayBuilder outResult = new ByteArrayBuilder();
		// Reads in 2000-byte chunks until inflate returns 0 or less, meaning no more input is
		// available yet.
		while ((iInflated = inflate(arrInflate, 0, arrInflate.length)) > 0)
		{
			outResult.append(arrInflate, 0, iInflated);
		}
		return outResult.toByteArray();
	}

	/**
	 * Sets the input to be decompressed.
	 * 
	 * @param p_Src
	 *            A byte array containing p_SrcLen bytes of data starting at iOffset.
	 * @param iOffset
	 *            Number of bytes from the current location to start decompressing from.
	 * @param p_SrcLen
	 *            Number of bytes in p_Src to use in decompression.
	 */
	public void setInput(byte[] p_Src, int iOffset, int p_SrcLen)
	{
		try
		{
			// The first input creates the streaming inflater; later inputs are appended to the
			// same stream so state carries across messages.
			if (bufToInflate == null)
			{
				bufToInflate = new GrowableByteInputStream(StringUtil4.copyRange(p_Src, iOffset, p_SrcLen));
				inflater = new ZlibInputStream(bufToInflate);
				inflater.setStreaming(true);
				inflater.setSyncFlush(true);
			}
			else
			{
				bufToInflate.append(p_Src, iOffset, p_SrcLen);
			}
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	/**
	 * Inflates as many bytes as will fit into p_ResultBuf, or as many bytes as there are input.
	 * 
	 * @param p_ResultBuf
	 *            Output buffer for the decompressed data.
	 * @param iStart
	 *            Starting place in p_ResultBuf to insert decompressed data.
	 * @param p_CopyLen
	 *            How many decompressed bytes to copy to p_ResultBuf.
	 * @return How many bytes were inflated in this particular operation.
	 */
	public int inflate(byte[] p_ResultBuf, int iStart, int p_CopyLen)
	{
		try
		{
			return inflater.read(p_ResultBuf, iStart, p_CopyLen);
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	/**
	 * Closes the streams and frees the memory to which they point.
	 */
	public void close()
	{
		try
		{
			if (deflater != null)
				deflater.close();
			if (inflater != null)
				inflater.close();
		}
		catch (IOException e)
		{
			throw new ProtocolException(e);
		}
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}

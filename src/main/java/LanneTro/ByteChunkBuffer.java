package LanneTro;

/**
 * A stream writer that collects what is written in memory.
 */
class ByteChunkBuffer extends AbstractDataWriter
{
	private ByteArrayBuilder buffer = new ByteArrayBuilder();

	@Override
	public void writeBytes(byte[] byteBuffer, int startIndex, int count)
	{
		buffer.write(byteBuffer, startIndex, count);
	}

	public void append(byte[] byteBuffer)
	{
		writeBytes(byteBuffer, 0, byteBuffer.length);
	}

	@Override
	public int bytesWritten()
	{
		return buffer.length();
	}

	@Override
	public byte[] toByteArray()
	{
		return buffer.toByteArray();
	}

	/**
	 * Drops what was collected, so the buffer starts empty again.
	 */
	public void reset()
	{
		buffer.reset();
	}

	/**
	 * The bytes are held in memory until toByteArray, so there is nothing to pass on.
	 */
	@Override
	public void flush()
	{
	}
}

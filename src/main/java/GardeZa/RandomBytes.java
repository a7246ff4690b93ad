package GardeZa;

/**
 * Fills buffers with bytes from the engine's random generator.
 */
class RandomBytes
{
	/**
	 * Replaces the content of the buffer with count random bytes.
	 */
	public static void fill(ByteBuffer2 buffer, int count)
	{
		buffer.setBytes(CryptoUtils3.randomBytes(count));
	}
}

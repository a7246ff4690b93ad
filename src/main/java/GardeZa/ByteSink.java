package GardeZa;

/**
 * Receives raw output as slices of a caller-owned byte array.
 */
interface ByteSink
{
	/** Writes length bytes of data starting at offset. */
	void write(byte[] data, int offset, int length);

	/**
	 * Pushes any buffered bytes on to the destination.
	 */
	void flush();
}

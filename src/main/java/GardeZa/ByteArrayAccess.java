package GardeZa;

/**
 * Reads and writes whole numbers of len bytes at pos in a byte array.
 */
abstract class ByteArrayAccess {
	public abstract void writeLong(long value, byte[] val, int pos, int len);

	public abstract long readLong(byte[] val, int pos, int len);
}

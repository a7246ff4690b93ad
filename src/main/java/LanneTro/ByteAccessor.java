/*
 * Abstract contract that writes a byte range at a long address and reads a long from a byte range.
 */
package LanneTro;

abstract class ByteAccessor
{
	public abstract void writeAt(long address, byte[] data, int offset, int size);
	public abstract long readAt(byte[] data, int offset, int size);
}

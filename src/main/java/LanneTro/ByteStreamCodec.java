/*
 * Abstract contract for writing and reading a long counter inside a byte array range.
 */
package LanneTro;

abstract class ByteStreamCodec {

	abstract public void writeCounter(long x, byte[] array, int offset, int length);

	abstract public long readCounter(byte[] array, int offset, int length);
}

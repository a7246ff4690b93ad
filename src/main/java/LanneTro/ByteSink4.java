/*
 * Byte sink whose default writeBytes simply forwards to write with identical arguments.
 */
package LanneTro;

interface ByteSink4 extends ByteWriter
{
	/**
	 * Implementers supply only this method; writeBytes relies on it.
	 */
	public void write(byte[] dest, int offset, int length);

	default void writeBytes(byte[] dest, int offset, int length) { write(dest, offset, length); }
}

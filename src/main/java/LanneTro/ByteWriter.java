/*
 * Sink for a slice of a byte array, by position and length.
 */
package LanneTro;

public interface ByteWriter {

	void write(byte[] buf, int pos, int len);
}

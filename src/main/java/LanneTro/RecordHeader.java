/*
 * Mutable data holder with public fields and no behaviour.
 */
package LanneTro;

public class RecordHeader {
	public int flags;
	public long offset;
	public long length;
	public byte[] data;
	public int version;
	public long expiry;
}

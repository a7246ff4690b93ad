/*
 * Holds a timestamp, a count and a byte payload as public fields that subclasses and callers set
 * directly.
 */
package LanneTro;

public abstract class DataBlock {
	public long timestamp;
	public int count;
	public byte[] payload;
}

/*
 * Abstract operations moving a long to and from len bytes at offset p.
 */
package LanneTro;

abstract class MemoryAccessor2
{
	public abstract void putBytes(long x, byte[] buffer, int p, int len);
	public abstract long getLongAt(byte[] data, int p, int len);
}

package LanneTro;

// Transfers long values to and from byte arrays.
abstract class MemoryAccessor {
	/**
	 * Implementations define the byte order and how len bytes map to a long.
	 */
	public abstract void copyToMemory(long addr, byte[] bytes, int boff, int len);

	public abstract long readLongFrom(byte[] bytes, int idx, int len);
}

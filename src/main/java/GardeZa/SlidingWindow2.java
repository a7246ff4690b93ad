/*
 * Circular byte window. Literal bytes and back-references are written at writePos, and bytes are
 * later drained from the oldest available end. Position arithmetic uses windowSize-1 as a mask, so
 * windowSize must be a power of two.
 */
package GardeZa;

public class SlidingWindow2 {
	private int windowSize = 0;
	private int windowMask = 0;
	private byte[] buffer = null;
	private int available = 0;
	private int writePos = 0;

	public SlidingWindow2(int windowSize) {
		this.windowSize = windowSize;
		windowMask = windowSize - 1;
		buffer = new byte[windowSize];
	}

	public void writeByte(int value) {
		available++;
		buffer[writePos++] = (byte) value;
		writePos &= windowMask;
	}

	/**
	 * Copies one byte at a time, wrapping both positions. This handles copies that cross the end
	 * of the array.
	 */
	private void copyWrapped(int src, int len, int dist) {
		for (int k = 0; k < len; k++) {
			buffer[writePos++] = buffer[src++];
			writePos &= windowMask;
			src &= windowMask;
		}
	}

	/**
	 * Goes back dist bytes from writePos and copies len bytes. The fast path runs only when
	 * neither range reaches the end of the array, so writePos needs no masking there.
	 */
	public void copyFromHistory(int len, int dist) {
		available += len;
		int src = (writePos - dist) & windowMask;
		int room = windowSize - len;

		if ((src <= room) && (writePos < room)) {
			if (len <= dist) {
				System.arraycopy(buffer, src, buffer, writePos, len);
				writePos += len;
			} else {
				for (int k = 0; k < len; k++) {
					buffer[writePos++] = buffer[src + k];
				}
			}
		} else {
			copyWrapped(src, len, dist);
		}
	}

	/**
	 * Reads no more than the free space and the source's remaining bytes, and splits the read at
	 * the end of the array. Example: windowSize 8, writePos 6, maxLen 5 reads 2 bytes at 6, then 3
	 * at 0, leaving writePos at 3.
	 */
	public int fillFrom(BitBuffer2 source, int maxLen) throws ErrorUtil {
		int n;
		if ((windowSize - available) < maxLen)
			maxLen = windowSize - available;
		if (source.getRemaining() < maxLen)
			maxLen = source.getRemaining();
		int tail = windowSize - writePos;
		if (maxLen > tail)
		{
			n = source.readBytes(buffer, writePos, tail);
			if (n == tail)
				n += source.readBytes(buffer, 0, maxLen - tail);
		}
		else
			n = source.readBytes(buffer, writePos, maxLen);
		writePos = (writePos+n)&windowMask;
		available += n;
		return n;
	}

	public int getFreeSpace() {
		return windowSize - available;
	}

	public int getAvailable() {
		return available;
	}

	/**
	 * Copies the oldest len bytes, or all available bytes. start marks the end of that run; any
	 * part before index 0 comes from the end of the array. Example: windowSize 8, writePos 2,
	 * available 5, len 3 gives start 0 and wrap 3, so buffer[5..7] is copied.
	 */
	public int drainTo(byte[] out, int off, int len) throws ErrorUtil
	{
		// drain len or available bytes
		int start = writePos;
		if (len > available)
			len = available;
		else
			start = (writePos - available + len) & windowMask;
		int total = len;
		int wrap = (len - start);
		if (wrap > 0)
		{
			System.arraycopy(buffer, (windowSize - wrap), out, off, wrap);
			off += wrap;
			len = start;
		}
		System.arraycopy(buffer, (start - len), out, off, len);
		available -= total;
		if (available < 0)
			throw new ErrorUtil(199, "window not filled");
		return total;
	}
}

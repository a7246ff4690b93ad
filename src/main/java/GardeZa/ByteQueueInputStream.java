package GardeZa;

import java.io.InputStream;

/**
 * Reads, in order, the bytes appended to it; bytes can be appended while it is being read. When
 * everything appended has been read, read(byte[], int, int) returns 0 rather than -1, so a reader
 * can come back after more bytes are appended.
 */
class ByteQueueInputStream extends InputStream {

	private byte[] buffer = new byte[0];
	private int position = 0;
	private int count = 0;

	public ByteQueueInputStream() {
	}

	public void append(byte[] data) {
		append(data, 0, data.length);
	}

	/**
	 * Appends the bytes of data from index start up to, not including, index end.
	 */
	public void append(byte[] data, int start, int end) {
		int len = end - start;
		if (len <= 0)
			return;
		if (count + len > buffer.length) {
			byte[] grown = new byte[Math.max(count + len, buffer.length * 2)];
			System.arraycopy(buffer, 0, grown, 0, count);
			buffer = grown;
		}
		System.arraycopy(data, start, buffer, count, len);
		count += len;
	}

	/**
	 * Drops the bytes already read, so the queue keeps only those still to be read.
	 */
	public void discardRead() {
		System.arraycopy(buffer, position, buffer, 0, count - position);
		count -= position;
		position = 0;
	}

	@Override
	public int available() {
		return count - position;
	}

	@Override
	public int read() {
		return position < count ? buffer[position++] & 0xFF : -1;
	}

	@Override
	public int read(byte[] array, int off, int len) {
		int n = Math.min(len, count - position);
		if (n <= 0)
			return 0;
		System.arraycopy(buffer, position, array, off, n);
		position += n;
		return n;
	}
}

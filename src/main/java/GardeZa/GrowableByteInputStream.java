/*
 * InputStream over a byte array that grows on demand. Bytes are read one at a time and the array
 * is compacted once reading passes 64 KiB.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class GrowableByteInputStream extends InputStream {
	int position = 0;
	byte[] buffer = null;
	
	public GrowableByteInputStream(byte[] buffer) {
		this.buffer = buffer;
	}
	
	/**
	 * Writes starting at the current read position, not at the end of the buffer. The array grows
	 * to exactly len+position when the bytes would not fit.
	 */
	public void append(byte[] buf, int off, int len) {
		if (len + position > buffer.length) {
			byte[] prev = new byte[buffer.length];
			System.arraycopy(buffer, 0, prev, 0, buffer.length);
			buffer = new byte[len + position];
			System.arraycopy(prev, 0, buffer, 0, prev.length);
		}
		System.arraycopy(buf, off, buffer, position, len);
	}
	
	@Override
	public int read() {
		// drop consumed bytes once the read position passes 64 KiB
		if (position > 65536) {
			// Keeps only the unread tail and resets position, so the array does not keep growing
			// with read bytes.
			byte[] newbuf = new byte[buffer.length - position];
			System.arraycopy(buffer, position, newbuf, 0, (buffer.length - position));
			buffer = newbuf;
			position = 0;
		}
		return position < buffer.length ? buffer[position++] & 0xFF : -1;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int bytesRead = 0;
		int singleByte = -1;
		for (bytesRead=0; bytesRead < len; bytesRead++) {
			singleByte = this.read();
			if (singleByte == -1)
				break;
			if(b!=null)
				b[off + bytesRead] = (byte) singleByte;
		}
		return bytesRead;
	}
}

package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a growable byte array; append writes after the existing bytes.
 */
class ByteBufferInputStream extends InputStream {

	int position = 0;
	byte[] buffer = null;

	/**
	 * Constructor
	 *
	 */
	public ByteBufferInputStream(byte[] buff) {
		buffer = buff;
	}

	public void append(byte[] buff, int offset, int len) {
		// Grows the array to exactly its length + len, copying the old contents.
		int end = buffer.length;
		if (len > 0) {
			byte[] temp = new byte[buffer.length];
			System.arraycopy(buffer, 0, temp, 0, buffer.length);

			// grow the buffer..
			buffer = new byte[end + len];
			System.arraycopy(temp, 0, buffer, 0, temp.length);
		}

		System.arraycopy(buff, offset, buffer, end, len);
	}

	@Override
	public int read() {
		// After 64 KiB have been consumed, the array is compacted by dropping bytes already read,
		// and position resets to 0.
		if (position > 65536) {
			byte[] temp = new byte[buffer.length - position];
			System.arraycopy(buffer, position, temp, 0, buffer.length - position);
			buffer = temp;
			position = 0;
		}

		// Bytes are masked so values 128..255 are not mistaken for -1 (end of stream).
		return (position < buffer.length ? buffer[position++] & 0xFF : -1);
	}

	@Override
	public int read(byte[] array) throws IOException {
		return read(array, 0, array.length);
	}

	@Override
	public int read(byte[] array, int off, int len) throws IOException {
		int read = 0;

		for (int i = 0; i < len; i++) {
			int c = read();
			if (c != -1) {
				// A null array still counts bytes, so the call acts as a skip.
				if (array != null)
					array[off + i] = (byte) c;

				read++;
			} else
				break;
		}

		// Returns -1 at end of stream when bytes were requested.
		return (read == 0 && len > 0) ? -1 : read;
	}
}

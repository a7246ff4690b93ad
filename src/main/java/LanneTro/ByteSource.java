/*
 * Defines a reader that fills part of a caller's array, with adapters in both directions. One
 * wraps a ByteAccumulator's contents and the other exposes any source as a java.io.InputStream.
 */
package LanneTro;

import java.io.IOException;

public interface ByteSource {
	public abstract int read(byte[] buffer, int offset, int length)
			throws IOException;

	/**
	 * A source of the bytes held in the buffer.
	 */
	public static ByteSource of(ByteAccumulator buffer) {
		// The accumulator's bytes are fetched once, when of is called, and not again on each read.
		final java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(buffer.toByteArray());
		return new ByteSource() {
			public int read(byte[] b, int offset, int length) {
				return in.read(b, offset, length);
			}
		};
	}

	/**
	 * This source as an input stream.
	 */
	default java.io.InputStream stream() {
		final ByteSource source = this;
		return new java.io.InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				// Masking to 0..255 keeps a 0xFF byte distinct from the -1 end marker, and any
				// count other than 1 is reported as end.
				return source.read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
			}

			@Override
			public int read(byte[] b, int offset, int length) throws IOException {
				return source.read(b, offset, length);
			}
		};
	}
}

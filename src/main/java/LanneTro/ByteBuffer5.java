/*
 * Byte buffer on PacketBuffer3 that wraps a whole array, a slice given by offset and count, or a
 * new zeroed array of a given size, and supplies ByteAccessorImpl as its codec.
 */
package LanneTro;

class ByteBuffer5 extends PacketBuffer3 {
	ByteBuffer5() {
	}

	ByteBuffer5(byte[] buffer, int offset, int count) {
		this();
		this.wrapRange(buffer, offset, count);
	}

	ByteBuffer5(byte[] buffer) {
		this(buffer, 0, buffer.length);
	}

	ByteBuffer5(int size) {
		this(new byte[size]);
	}

	public void append(byte[] data) {
		writeBytes(data);
	}

	static boolean matches(byte[] a, byte[] b) {
		return ByteUtils.bytesEqual(a, b);
	}

	@Override
	protected ByteAccessor createCodec() {
		return new ByteAccessorImpl();
	}
}
